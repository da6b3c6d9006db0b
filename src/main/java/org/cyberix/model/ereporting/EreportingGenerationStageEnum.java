package org.cyberix.model.ereporting;

/**
 * Stage of the e-reporting generation pipeline, recorded on a period in error.
 */
public enum EreportingGenerationStageEnum {
    /**
     * Stored by name in error_stage, so renaming a constant breaks existing rows.
     */
    SELECTION, AGGREGATION, MARSHALLING, XSD_VALIDATION, FILE_WRITE
}
