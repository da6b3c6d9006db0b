// Stand-in of the platform's API exception for missing parameters (unchecked): the name, or the names, of what is missing.
package org.cyberix.api.exception;

import java.util.List;

import org.cyberix.admin.exception.BusinessException;

public class MissingParameterException extends BusinessException {

    private static final long serialVersionUID = 1L;

    /** Its message is the name of the missing parameter. */
    public MissingParameterException(String fieldName) {
        super(fieldName);
    }

    public MissingParameterException(List<String> fieldNames) {
        super("The following parameters are required or contain invalid values: " + String.join(", ", fieldNames) + ".");
    }
}
