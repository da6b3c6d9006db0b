// Stand-in of the platform's rating exception (unchecked): a price or a value could not be computed.
package org.cyberix.admin.exception;

public class RatingException extends BusinessException {

    private static final long serialVersionUID = 1L;

    public RatingException(String message) {
        super(message);
    }
}
