package org.cyberix.service.rating.indexation;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;
import jakarta.persistence.TypedQuery;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.exception.RatingException;
import org.cyberix.admin.exception.ValidationException;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.rating.indexation.IndexationBatch;
import org.cyberix.model.rating.indexation.IndexationBatchStatusEnum;
import org.cyberix.model.rating.indexation.IndexationFormulaStatusEnum;
import org.cyberix.model.rating.indexation.PriceIndexation;
import org.cyberix.model.rating.indexation.PriceIndexationStatusEnum;
import org.cyberix.service.base.PersistenceService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for IndexationBatch with status management
 */
@Stateless
public class IndexationBatchService extends PersistenceService<IndexationBatch> {

    private static final Logger log = LoggerFactory.getLogger(IndexationBatchService.class);

    @Inject
    private PriceIndexationService priceIndexationService;

    @Inject
    private IndexationFormulaService indexationFormulaService;

    /**
     * Create a new IndexationBatch
     * @param indexationBatch The indexation batch to create
     * @throws BusinessException business exception
     */
    @Override
    public void create(IndexationBatch indexationBatch) throws BusinessException {
        // Generate default description if blank
        if (StringUtils.isBlank(indexationBatch.getDescription())) {
            // Falls back to "System" when there is no current user or it has no user name.
            String username = currentUser != null && currentUser.getUserName() != null ? currentUser.getUserName() : "System";
            // SimpleDateFormat is not thread-safe, so a new one is made per call. It uses the
            // server's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            indexationBatch.setDescription("Created by " + username + " on " + sdf.format(new Date()));
        }

        // Compute formulas if priceIndexations are provided and targetIndexValueDate is set
        if (indexationBatch.getPriceIndexations() != null && !indexationBatch.getPriceIndexations().isEmpty() &&
            indexationBatch.getTargetIndexValueDate() != null) {
            log.info("Computing formulas for {} price indexations in batch {}", indexationBatch.getPriceIndexations().size(), indexationBatch.getId());
            // Computed before super.create so the line values go out with the first insert.
            computeFormulasForBatch(indexationBatch);
        }

        super.create(indexationBatch);
    }

    /**
     * Update an indexation batch
     * - Recompute all formulas if targetIndexValueDate changed
     * - Otherwise recompute formulas of new price indexations or those whose contract item changed
     * @param indexationBatch The indexation batch to update
     * @throws BusinessException business exception
     */
    @Override
    public IndexationBatch update(IndexationBatch indexationBatch) throws BusinessException {
        // A new target date changes every line's result, so every line with a formula is
        // recomputed, not only new or changed ones.
        Boolean isTargetIndexValueDateDirty = isFieldDirty(indexationBatch, "targetIndexValueDate");
        if (isTargetIndexValueDateDirty) {
            log.info("Target index value date changed for batch {}, recomputing all formulas", indexationBatch.getId());
            computeFormulasForBatch(indexationBatch);
        } else if (indexationBatch.getPriceIndexations() != null && !indexationBatch.getPriceIndexations().isEmpty()) {
            Date targetIndexValueDate = indexationBatch.getTargetIndexValueDate();
            boolean hasInvalidFormulas = false;
            for (PriceIndexation pi : indexationBatch.getPriceIndexations()) {
                // A line with no id has not been persisted yet. Lines that are neither new nor
                // moved to another contract item keep their stored factors.
                boolean isNewOrModified = pi.getId() == null || isFieldDirty(pi, "contractItem");
                // Lines with no contract item, no formula, or a batch with no target date are
                // skipped, and their status is left untouched.
                if (isNewOrModified && pi.getContractItem() != null && pi.getContractItem().getFormula() != null && targetIndexValueDate != null) {
                    log.info("Computing formula for {} price indexation (contract item {})", pi.getId() == null ? "new" : "modified", pi.getContractItem().getId());

                    // Check if formula is INVALID
                    if (pi.getContractItem().getFormula().getStatus() == IndexationFormulaStatusEnum.INVALID) {
                        log.warn("Formula '{}' is INVALID, marking price indexation (contract item {}) as INVALID",
                                pi.getContractItem().getFormula().getCode(), pi.getContractItem().getId());
                        pi.setStatus(PriceIndexationStatusEnum.INVALID);
                        pi.setStatusMessage("Invalid formula");
                        hasInvalidFormulas = true;
                        // An INVALID formula skips computation, so the line keeps its previous
                        // reference data and factors.
                        continue;
                    }

                    try {
                        // The old factors and status are read before the setters below overwrite
                        // them. The applied factor follows the new computed value only if it was
                        // null or equal to the old computed value. Example: computed 1.05 and
                        // applied 1.05, recomputed as 1.08, gives applied 1.08. If applied was set
                        // to 1.10 by hand, it stays 1.10. compareTo ignores scale, so 1.0 and 1.00
                        // count as equal. If the old computed value was null while applied was
                        // set, applied is kept.
                        BigDecimal oldComputedAdjustmentFactor = pi.getComputedAdjustmentFactor();
                        BigDecimal oldAppliedAdjustmentFactor = pi.getAppliedAdjustmentFactor();
                        PriceIndexationStatusEnum oldStatus = pi.getStatus();

                        IndexationFormulaService.ComputeResult result = indexationFormulaService.computeFormulaFromContractItem(pi.getContractItem(), targetIndexValueDate, false);
                        pi.setReferenceDate(result.getReferenceDate());
                        pi.setReferencePrice(pi.getContractItem().getContract().getReferencePrice());
                        pi.setReferencePriceVersion(result.getReferencePriceVersion());
                        pi.setComputedAdjustmentFactor(result.getValue());

                        // Auto-update applied adjustment factor if not set or if it was equal to old computed value
                        if (oldAppliedAdjustmentFactor == null ||
                                (oldComputedAdjustmentFactor != null && oldComputedAdjustmentFactor.compareTo(oldAppliedAdjustmentFactor) == 0)) {
                            pi.setAppliedAdjustmentFactor(result.getValue());
                        }

                        // If this price indexation was INVALID and now computes successfully, move it back to DRAFT
                        if (oldStatus == PriceIndexationStatusEnum.INVALID) {
                            log.info("Price indexation (contract item {}) was INVALID, moving back to DRAFT after successful recomputation", pi.getContractItem().getId());
                            pi.setStatus(PriceIndexationStatusEnum.DRAFT);
                            pi.setStatusMessage(null);
                        }
                    } catch (RatingException e) {
                        log.error("Failed to compute formula for price indexation: {}", e.getMessage());
                        // Mark as INVALID instead of throwing exception
                        pi.setStatus(PriceIndexationStatusEnum.INVALID);
                        pi.setStatusMessage(e.getMessage());
                        hasInvalidFormulas = true;
                    }
                }
            }

            // The batch status is only recomputed here when some line is INVALID. Otherwise the
            // batch keeps the status the caller gave it.
            if (hasInvalidFormulas || indexationBatch.getPriceIndexations().stream().anyMatch(pi -> pi.getStatus() == PriceIndexationStatusEnum.INVALID)) {
                updateBatchStatusBasedOnLines(indexationBatch, hasInvalidFormulas);
            }
        }

        return super.update(indexationBatch);
    }

    /**
     * Compute formulas for all price indexations in the batch
     * Sets referenceDate, referencePrice, referencePriceVersion, computedAdjustmentFactor and appliedAdjustmentFactor
     * Marks price indexations as INVALID if their formula is INVALID or its computation fails
     * @param indexationBatch The indexation batch
     */
    private void computeFormulasForBatch(IndexationBatch indexationBatch) {
        // An empty or null line list returns before the batch status is recomputed, so an INVALID
        // batch stays INVALID.
        if (indexationBatch.getPriceIndexations() == null || indexationBatch.getPriceIndexations().isEmpty()) {
            return;
        }
        Date targetIndexValueDate = indexationBatch.getTargetIndexValueDate();
        boolean hasInvalidFormulas = false;
        for (PriceIndexation pi : indexationBatch.getPriceIndexations()) {
            // Lines without a contract item or formula are skipped. If such a line is already
            // INVALID, it still makes the batch INVALID through the status scan.
            if (pi.getContractItem() != null && pi.getContractItem().getFormula() != null) {
                // Check if formula is INVALID
                if (pi.getContractItem().getFormula().getStatus() == IndexationFormulaStatusEnum.INVALID) {
                    log.warn("Formula '{}' is INVALID, marking price indexation (contract item {}) as INVALID",
                            pi.getContractItem().getFormula().getCode(), pi.getContractItem().getId());
                    pi.setStatus(PriceIndexationStatusEnum.INVALID);
                    pi.setStatusMessage("Invalid formula");
                    hasInvalidFormulas = true;
                    continue;
                }

                try {
                    // Same snapshot and applied-factor rule as in update(): capture before
                    // overwriting.
                    BigDecimal oldComputedAdjustmentFactor = pi.getComputedAdjustmentFactor();
                    BigDecimal oldAppliedAdjustmentFactor = pi.getAppliedAdjustmentFactor();
                    PriceIndexationStatusEnum oldStatus = pi.getStatus();

                    IndexationFormulaService.ComputeResult result = indexationFormulaService.computeFormulaFromContractItem(pi.getContractItem(), targetIndexValueDate, false);
                    pi.setReferenceDate(result.getReferenceDate());
                    // The reference price comes from the contract, not from the computed result.
                    pi.setReferencePrice(pi.getContractItem().getContract().getReferencePrice());
                    pi.setReferencePriceVersion(result.getReferencePriceVersion());
                    pi.setComputedAdjustmentFactor(result.getValue());

                    // Auto-update applied adjustment factor if not set or if it was equal to old computed value
                    if (oldAppliedAdjustmentFactor == null ||
                            (oldComputedAdjustmentFactor != null && oldComputedAdjustmentFactor.compareTo(oldAppliedAdjustmentFactor) == 0)) {
                        pi.setAppliedAdjustmentFactor(result.getValue());
                    }

                    // If this price indexation was INVALID and now computes successfully, move it back to DRAFT
                    if (oldStatus == PriceIndexationStatusEnum.INVALID) {
                        log.info("Price indexation (contract item {}) was INVALID, moving back to DRAFT after successful recomputation", pi.getContractItem().getId());
                        pi.setStatus(PriceIndexationStatusEnum.DRAFT);
                        pi.setStatusMessage(null);
                    }

                    log.debug("Computed formula for price indexation (contract item {}): adjustment factor = {}",
                            pi.getContractItem().getId(), result.getValue());
                } catch (RatingException e) {
                    log.error("Failed to compute formula for price indexation (contract item {}): {}",
                            pi.getContractItem().getId(), e.getMessage());
                    // Mark as INVALID instead of throwing exception
                    pi.setStatus(PriceIndexationStatusEnum.INVALID);
                    pi.setStatusMessage(e.getMessage());
                    hasInvalidFormulas = true;
                }
            }
        }

        // Update batch status based on lines status
        updateBatchStatusBasedOnLines(indexationBatch, hasInvalidFormulas);
    }

    /**
     * Update batch status based on its invalid lines
     * @param indexationBatch The indexation batch to update
     */
    public void updateBatchStatusBasedOnLines(IndexationBatch indexationBatch, Boolean hasInvalidFormulas) {
        // && binds tighter than ||, so this reads as (flag is true) or (any line is INVALID). A
        // null flag counts as false, and a null line list counts as no invalid lines.
        boolean hasInvalidLines = hasInvalidFormulas != null && hasInvalidFormulas || (indexationBatch.getPriceIndexations() != null &&
                indexationBatch.getPriceIndexations().stream()
                        .anyMatch(pi -> pi.getStatus() == PriceIndexationStatusEnum.INVALID));
        // This applies to any current status other than INVALID, for example SCHEDULED. It does
        // not go through validateStatusTransition. The only move back is INVALID to DRAFT.
        if (hasInvalidLines && indexationBatch.getStatus() != IndexationBatchStatusEnum.INVALID) {
            // Mark batch as INVALID if any lines are INVALID
            log.warn("Batch {} contains invalid price indexation lines, marking batch as INVALID", indexationBatch.getId());
            indexationBatch.setStatus(IndexationBatchStatusEnum.INVALID);
            indexationBatch.setStatusMessage("Contains invalid price indexation line");
        } else if (!hasInvalidLines && indexationBatch.getStatus() == IndexationBatchStatusEnum.INVALID) {
            // Move batch back to DRAFT if all INVALID lines have been fixed
            log.info("Batch {} has no more invalid lines, moving back to DRAFT", indexationBatch.getId());
            indexationBatch.setStatus(IndexationBatchStatusEnum.DRAFT);
            indexationBatch.setStatusMessage(null);
        }
    }

    /**
     * Validate status transition
     * @param currentStatus Current status
     * @param newStatus New status
     * @param batchId Batch ID for error message
     * @throws ValidationException if transition is not allowed
     */
    public void validateStatusTransition(IndexationBatchStatusEnum currentStatus, IndexationBatchStatusEnum newStatus, Long batchId)
            throws ValidationException {
        // Same-status requests pass, even for final states such as DONE to DONE.
        if (currentStatus == newStatus) {
            return;
        }

        // Allowed moves: DRAFT to CANCELLED, INVALID or SCHEDULED; INVALID to DRAFT or CANCELLED;
        // SCHEDULED to RUNNING or CANCELLED; RUNNING to DONE or FAILED. Every other change throws.
        boolean valid = false;
        switch (currentStatus) {
            case DRAFT:
                valid = (newStatus == IndexationBatchStatusEnum.CANCELLED || newStatus == IndexationBatchStatusEnum.INVALID
                         || newStatus == IndexationBatchStatusEnum.SCHEDULED);
                break;
            case INVALID:
                valid = (newStatus == IndexationBatchStatusEnum.DRAFT || newStatus == IndexationBatchStatusEnum.CANCELLED);
                break;
            case SCHEDULED:
                valid = (newStatus == IndexationBatchStatusEnum.RUNNING || newStatus == IndexationBatchStatusEnum.CANCELLED);
                break;
            case RUNNING:
                valid = (newStatus == IndexationBatchStatusEnum.DONE || newStatus == IndexationBatchStatusEnum.FAILED);
                break;
            case DONE:
            case FAILED:
            case CANCELLED:
                // No transitions allowed from final states
                valid = false;
                break;
            default:
                valid = false;
        }

        if (!valid) {
            throw new ValidationException(
                    "Invalid status transition for indexation batch " + batchId + " from " + currentStatus + " to " + newStatus);
        }
    }

    /**
     * Validate batch: move from DRAFT to SCHEDULED and set price indexations to PENDING
     * @param indexationBatch The indexation batch to validate
     * @throws ValidationException if transition is not allowed
     */
    public IndexationBatch validateBatch(IndexationBatch indexationBatch) throws ValidationException {
        log.info("Validating indexation batch {}", indexationBatch.getId());

        // Checked before the lines are touched, so a refused transition leaves the lines
        // unchanged.
        validateStatusTransition(indexationBatch.getStatus(), IndexationBatchStatusEnum.SCHEDULED, indexationBatch.getId());

        // Set all price indexations to PENDING
        priceIndexationService.moveLinesToPending(indexationBatch.getPriceIndexations());

        // Update batch status
        indexationBatch.setStatus(IndexationBatchStatusEnum.SCHEDULED);
        // update() still runs its line checks. If any line is INVALID at that point, the batch is
        // saved as INVALID, not SCHEDULED.
        return update(indexationBatch);
    }

    /**
     * Cancel batch and all its related price indexations
     * @param indexationBatch The indexation batch to cancel
     * @param statusMessage optional status message to set on the batch
     * @throws ValidationException if transition is not allowed
     */
    public IndexationBatch cancelBatch(IndexationBatch indexationBatch, String statusMessage) throws ValidationException {
        log.info("Cancelling indexation batch {}", indexationBatch.getId());

        validateStatusTransition(indexationBatch.getStatus(), IndexationBatchStatusEnum.CANCELLED, indexationBatch.getId());

        // Cancel all price indexations in this batch
        priceIndexationService.cancelLines(indexationBatch.getPriceIndexations(), "Indexation batch cancelled");

        // Update batch status
        indexationBatch.setStatus(IndexationBatchStatusEnum.CANCELLED);
        // A null message keeps the batch's existing status message.
        if (statusMessage != null) {
            indexationBatch.setStatusMessage(statusMessage);
        }
        return update(indexationBatch);
    }

    /**
     * Mark batch as INVALID
     * @param indexationBatch The indexation batch
     */
    public IndexationBatch markBatchAsInvalid(IndexationBatch indexationBatch) throws ValidationException {
        // When the batch is already INVALID, the transition check and update() are skipped and the
        // batch is returned as is.
        if (indexationBatch.getStatus() != IndexationBatchStatusEnum.INVALID) {
            log.info("Marking indexation batch {} as INVALID", indexationBatch.getId());
            validateStatusTransition(indexationBatch.getStatus(), IndexationBatchStatusEnum.INVALID, indexationBatch.getId());
            indexationBatch.setStatus(IndexationBatchStatusEnum.INVALID);
            indexationBatch.setStatusMessage("Invalid price indexations detected");
            return update(indexationBatch);
        }
        return indexationBatch;
    }

    /**
     * Try to move batch back to DRAFT if all invalid lines have been fixed
     * @param indexationBatch The indexation batch
     */
    public IndexationBatch tryMoveBatchToDraft(IndexationBatch indexationBatch) {
        if (indexationBatch.getStatus() == IndexationBatchStatusEnum.INVALID) {
            // Only line statuses are checked here. The caller's flag used by
            // updateBatchStatusBasedOnLines is not considered.
            boolean hasInvalidLines = indexationBatch.getPriceIndexations().stream()
                    .anyMatch(pi -> pi.getStatus() == PriceIndexationStatusEnum.INVALID);
            if (!hasInvalidLines) {
                log.info("Moving indexation batch {} back to DRAFT - no more invalid lines", indexationBatch.getId());
                indexationBatch.setStatus(IndexationBatchStatusEnum.DRAFT);
                indexationBatch.setStatusMessage(null);
                return update(indexationBatch);
            }
        }
        return indexationBatch;
    }

    /**
     * Find batches to process by their IDs or if not set find the ones ready to process on the given date
     * @param batchIds List of batch IDs
     * @param currentDate The date we are processing
     * @return List of batches ready to process
     */
    public List<IndexationBatch> findBatchesForProcessing(List<Long> batchIds, Date currentDate) {
        List<IndexationBatch> indexationBatches = new ArrayList<>();
        // Explicit ids take precedence over the date. Unknown ids are dropped silently, and order
        // and duplicates follow the input list. When both arguments are null or empty, an empty
        // list is returned.
        if (batchIds != null && !batchIds.isEmpty()) {
            // Process specified batches
            for (Long batchId : batchIds) {
                IndexationBatch batch = findById(batchId);
                if (batch != null) {
                    indexationBatches.add(batch);
                }
            }
        } else if (currentDate != null) {
            // Find batches to process based on current date
            TypedQuery<IndexationBatch> query = getEntityManager()
                    .createNamedQuery("IndexationBatch.findReadyToProcess", IndexationBatch.class);
            query.setParameter("currentDate", currentDate);
            indexationBatches = query.getResultList();
        }
        return indexationBatches;
    }

    /**
     * Delete batch
     * @param indexationBatch The indexation batch to delete
     * @throws BusinessException business exception
     */
    @Override
    public void remove(IndexationBatch indexationBatch) throws BusinessException {
        log.info("Deleting indexation batch {}", indexationBatch.getId());

        // Cannot delete if in RUNNING status
        if (indexationBatch.getStatus() == IndexationBatchStatusEnum.RUNNING) {
            throw new ValidationException(
                    "Cannot delete indexation batch " + indexationBatch.getId() + " with status RUNNING");
        }

        super.remove(indexationBatch);
    }

    /**
     * Update indexation batch status in a new transaction
     * @param indexationBatchId The id of indexation batch to update
     * @param indexationBatchStatus indexation batch status to update
     * @param statusMessage status message to update
     * @param jobExecutionResult job execution result
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public IndexationBatch updateBatchStatus (Long indexationBatchId, IndexationBatchStatusEnum indexationBatchStatus, String statusMessage, JobExecutionResultImpl jobExecutionResult) throws BusinessException {
        IndexationBatch indexationBatch = findById(indexationBatchId);

        if (indexationBatch == null) {
            throw new BusinessException("IndexationBatch with id " + indexationBatchId + " not found");
        }

        indexationBatch.setStatus(indexationBatchStatus);

        // A null message or job result leaves the stored value as it was.
        if (statusMessage != null) {
            indexationBatch.setStatusMessage(statusMessage);
        }

        if (jobExecutionResult != null) {
            indexationBatch.setLastJobExecution(jobExecutionResult);
        }

        // update() runs the formula logic again. A line that is new or has a changed contract item
        // can therefore be recomputed during this status change.
        return update(indexationBatch);
    }
}
