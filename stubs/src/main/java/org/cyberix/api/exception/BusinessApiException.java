// Stand-in of the platform's API business exception (unchecked).
package org.cyberix.api.exception;

import org.cyberix.admin.exception.BusinessException;

public class BusinessApiException extends BusinessException {

    private static final long serialVersionUID = 1L;

    public BusinessApiException(String message) {
        super(message);
    }
}
