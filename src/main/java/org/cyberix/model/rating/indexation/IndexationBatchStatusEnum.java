package org.cyberix.model.rating.indexation;

/**
 * Status of an indexation batch.
 */
public enum IndexationBatchStatusEnum {
    /**
     * Only SCHEDULED batches are picked up by findReadyToProcess.
     */
    DRAFT, INVALID, SCHEDULED, RUNNING, DONE, FAILED, CANCELLED
}
