package org.cyberix.exception;

import org.cyberix.api.exception.BusinessApiException;

/**
 * An Ingenico business error, as answered by the REST resources.
 */
public class IngenicoBusinessApiException extends BusinessApiException {

    private static final long serialVersionUID = 1L;

    /**
     * The message goes to the parent unchanged. No placeholder is filled.
     */
    public IngenicoBusinessApiException(String message) {
        super(message);
    }
}
