// Stand-in of the platform's validation failure: a message and the key of its message.
package org.cyberix.admin.exception;

public class ValidationException extends BusinessException {

    private static final long serialVersionUID = 1L;

    private final String messageKey;

    public ValidationException(String message) {
        this(message, null);
    }

    public ValidationException(String message, String messageKey) {
        super(message);
        this.messageKey = messageKey;
    }

    public String getMessageKey() {
        return messageKey;
    }
}
