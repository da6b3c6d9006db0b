package org.cyberix.model.rating.indexation;

/**
 * Status of an indexation formula.
 */
public enum IndexationFormulaStatusEnum {
    /**
     * Stored by name in the status column, so renaming a constant breaks stored rows.
     */
    DRAFT, PUBLISHED, IN_USE, INVALID, CLOSED
}
