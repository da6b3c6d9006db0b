// Stand-in of the platform's helper that runs a call in a new transaction.
package org.cyberix.commons.utils;

import java.util.concurrent.Callable;

import org.cyberix.admin.exception.UnrolledbackBusinessException;
import org.cyberix.host.Host;

public class MethodCallingUtils {

    /**
     * Runs a call in its own transaction, committed when it returns or throws an UnrolledbackBusinessException, rolled
     * back when it throws anything else. The Host has one EntityManager and cannot suspend a transaction: a call made
     * inside a running one joins it, and its failure reaches the caller without rolling the caller's work back.
     */
    public <T> T callCallableInNewTx(Callable<T> callable) throws Exception {
        UnrolledbackBusinessException[] kept = new UnrolledbackBusinessException[1];
        T result = Host.inTransaction(() -> {
            try {
                return callable.call();
            } catch (UnrolledbackBusinessException e) {
                kept[0] = e;
                return null;
            }
        });
        if (kept[0] != null) {
            throw kept[0];
        }
        return result;
    }
}
