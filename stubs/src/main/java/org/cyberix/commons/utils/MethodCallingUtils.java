// Stand-in of the platform's helper that runs a call in a new transaction.
package org.cyberix.commons.utils;

import java.util.concurrent.Callable;

import org.cyberix.host.Host;

public class MethodCallingUtils {

    /**
     * Runs a call in its own transaction, committed when it returns and rolled back when it throws. The Host has one
     * EntityManager and cannot suspend a transaction: a call made inside a running one joins it, and its failure reaches
     * the caller without rolling the caller's work back.
     */
    public <T> T callCallableInNewTx(Callable<T> callable) throws Exception {
        return Host.inTransaction(callable);
    }
}
