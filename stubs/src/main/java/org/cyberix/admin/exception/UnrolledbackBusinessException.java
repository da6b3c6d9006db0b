// Stand-in of the platform's business exception that does not mark the running transaction for rollback.
package org.cyberix.admin.exception;

public class UnrolledbackBusinessException extends BusinessException {

    private static final long serialVersionUID = 1L;

    public UnrolledbackBusinessException(String message) {
        super(message);
    }
}
