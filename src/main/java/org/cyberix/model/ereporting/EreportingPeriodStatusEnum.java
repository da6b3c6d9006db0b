package org.cyberix.model.ereporting;

/**
 * Status of an e-reporting period record, and outcome recorded in its history. A period goes PENDING → GENERATED →
 * AVAILABLE, or to ERROR; REFUSED, BLOCKED, REGEN_IDENTICAL and REGEN_DIVERGED are only recorded in the history.
 */
public enum EreportingPeriodStatusEnum {
    /**
     * Stored by name in status columns, so renaming a constant breaks stored rows.
     */
    PENDING, GENERATED, AVAILABLE, ERROR, REFUSED, BLOCKED, REGEN_IDENTICAL, REGEN_DIVERGED
}
