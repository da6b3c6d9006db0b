// Stand-in of the platform's exception for an entity that is not found.
package org.cyberix.api.exception;

public class EntityDoesNotExistsException extends BusinessApiException {

    private static final long serialVersionUID = 1L;

    public EntityDoesNotExistsException(String message) {
        super(message);
    }

    public EntityDoesNotExistsException(Class<?> clazz, String code) {
        super(clazz.getSimpleName() + " with code=" + code + " does not exists.");
    }
}
