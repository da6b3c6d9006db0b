// Stand-in of the platform's exception for an action that is not allowed.
package org.cyberix.api.exception;

public class ActionForbiddenException extends BusinessApiException {

    private static final long serialVersionUID = 1L;

    public ActionForbiddenException(String message) {
        super(message);
    }
}
