package org.cyberix.model.rating.indexation;

/**
 * Status of an indexation value.
 */
public enum IndexationValueStatusEnum {
    /**
     * Persisted by name, so constants can be reordered but not renamed.
     */
    DRAFT, PUBLISHED, CLOSED
}
