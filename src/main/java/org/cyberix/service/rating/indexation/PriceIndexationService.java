package org.cyberix.service.rating.indexation;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.exception.RatingException;
import org.cyberix.admin.exception.ValidationException;
import org.cyberix.model.DatePeriod;
import org.cyberix.model.catalog.PricePlanMatrixLine;
import org.cyberix.model.catalog.PricePlanMatrixVersion;
import org.cyberix.model.catalog.TradingPricePlanVersion;
import org.cyberix.model.cpq.contract.ContractItem;
import org.cyberix.model.cpq.enums.PriceVersionTypeEnum;
import org.cyberix.model.cpq.enums.VersionStatusEnum;
import org.cyberix.model.rating.indexation.IndexationFormulaStatusEnum;
import org.cyberix.model.rating.indexation.PriceIndexation;
import org.cyberix.model.rating.indexation.PriceIndexationStatusEnum;
import org.cyberix.model.shared.DateUtils;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.catalog.impl.PricePlanMatrixVersionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class PriceIndexationService extends PersistenceService<PriceIndexation> {

    private static final Logger log = LoggerFactory.getLogger(PriceIndexationService.class);

    @Inject
    private IndexationFormulaService indexationFormulaService;
    
    @Inject
    private IndexationBatchService indexationBatchService;
    
    @Inject
    private PricePlanMatrixVersionService pricePlanMatrixVersionService;

    @Override
    public void create(PriceIndexation priceIndexation) throws BusinessException {
        log.info("Creating price indexation for contract item {}", 
            priceIndexation.getContractItem() != null ? priceIndexation.getContractItem().getId() : "unknown");
        
        // Compute target price version only if we have a targetIndexValueDate from the batch
        if (priceIndexation.getIndexationBatch() != null && 
            priceIndexation.getIndexationBatch().getTargetIndexValueDate() != null) {
            // Without a batch target date nothing is computed, and the status and factors supplied
            // by the caller are kept as they are.
            computeFormulaForIndexation(priceIndexation, priceIndexation.getIndexationBatch().getTargetIndexValueDate());
        }
        
        // Initialize applied adjustment factor from computed one if not set (default behavior)
        if (priceIndexation.getAppliedAdjustmentFactor() == null && priceIndexation.getComputedAdjustmentFactor() != null) {
            // This runs after the computation, which may already have filled the applied factor,
            // so a factor set by the caller is never overwritten here.
            priceIndexation.setAppliedAdjustmentFactor(priceIndexation.getComputedAdjustmentFactor());
        }
        
        // The batch status is recalculated only after this line has been persisted, so the new
        // line is counted.
        super.create(priceIndexation);
        
        // Update batch status
        indexationBatchService.updateBatchStatusBasedOnLines(priceIndexation.getIndexationBatch(), null);
    }

    @Override
    public PriceIndexation update(PriceIndexation priceIndexation) throws BusinessException {
        // Check if contractItem has changed
        boolean contractItemChanged = isFieldDirty(priceIndexation, "contractItem");
        
        // If contractItem has changed, recompute the target price version (only if targetIndexValueDate is defined)
        if (contractItemChanged && priceIndexation.getIndexationBatch() != null && 
            priceIndexation.getIndexationBatch().getTargetIndexValueDate() != null) {
            // Recomputation happens only when contractItem is dirty and the batch has a target
            // date; other edits keep the stored factors.
            log.info("Contract item changed for price indexation {}, recomputing formula", priceIndexation.getId());
            computeFormulaForIndexation(priceIndexation, priceIndexation.getIndexationBatch().getTargetIndexValueDate());
            
            // Update batch status
            indexationBatchService.updateBatchStatusBasedOnLines(priceIndexation.getIndexationBatch(), null);
        }
        
        return super.update(priceIndexation);
    }

    /**
     * Computes the formula for a price indexation using the contract item's formula.
     * Updates the price indexation with computed values (reference date, reference price, adjustment factor).
     * If formula computation fails, the price indexation status is set to INVALID.
     *
     * @param priceIndexation the price indexation to compute formula for
     * @param targetIndexValueDate the target date for indexation
     */
    private void computeFormulaForIndexation(PriceIndexation priceIndexation, Date targetIndexValueDate) {
        ContractItem contractItem = priceIndexation.getContractItem();
        
        // A missing contract item or formula marks the line INVALID instead of throwing, so create
        // and update still save it.
        if (contractItem == null || contractItem.getFormula() == null) {
            log.warn("Cannot compute formula for price indexation {}: contract item or formula is null", priceIndexation.getId());
            priceIndexation.setStatus(PriceIndexationStatusEnum.INVALID);
            priceIndexation.setStatusMessage("Invalid formula");
            return;
        }
        
        // Check if formula is already marked as INVALID
        if (contractItem.getFormula().getStatus() == IndexationFormulaStatusEnum.INVALID) {
            log.warn("Formula '{}' is INVALID, marking price indexation {} as INVALID", contractItem.getFormula().getCode(), priceIndexation.getId());
            priceIndexation.setStatus(PriceIndexationStatusEnum.INVALID);
            priceIndexation.setStatusMessage("Invalid formula");
            return;
        }
        
        // Only RatingException is turned into INVALID; any other exception from the computation
        // reaches the caller.
        try {
            // Preserve old values before recomputation
            BigDecimal oldComputedFactor = priceIndexation.getComputedAdjustmentFactor();
            BigDecimal oldAppliedFactor = priceIndexation.getAppliedAdjustmentFactor();
            PriceIndexationStatusEnum oldStatus = priceIndexation.getStatus();
            
            // Use IndexationFormulaService to compute the formula from contract item directly
            IndexationFormulaService.ComputeResult result = indexationFormulaService.computeFormulaFromContractItem(
                    contractItem,
                    targetIndexValueDate,
                    false  // Don't allow draft values
            );
            
            // Update computed values
            priceIndexation.setReferenceDate(result.getReferenceDate());
            // The reference price is taken from the contract, not from the computation result, and
            // getContract must not be null here.
            priceIndexation.setReferencePrice(contractItem.getContract().getReferencePrice());
            priceIndexation.setReferencePriceVersion(result.getReferencePriceVersion());
            priceIndexation.setComputedAdjustmentFactor(result.getValue());
            
            // Handle appliedAdjustmentFactor based on business rules:
            // - On update: preserve appliedAdjustmentFactor if user modified it (oldAppliedFactor != oldComputedFactor)
            // - If appliedAdjustmentFactor equals oldComputedFactor, reset it to new computedAdjustmentFactor
            // - If appliedAdjustmentFactor was null, set it to new computedAdjustmentFactor
            if (oldAppliedFactor == null || 
                (oldComputedFactor != null && oldComputedFactor.compareTo(oldAppliedFactor) == 0)) {
                // User didn't modify appliedAdjustmentFactor OR it was null, so update it with new computed value
                priceIndexation.setAppliedAdjustmentFactor(result.getValue());
            }
            // else: user modified appliedAdjustmentFactor, preserve their change
            
            // If the status was INVALID and we successfully recomputed, move back to DRAFT
            if (oldStatus == PriceIndexationStatusEnum.INVALID) {
                // A successful recomputation clears INVALID directly, without going through
                // validateStatusTransition.
                log.info("Price indexation {} was INVALID, moving back to DRAFT after successful recomputation", priceIndexation.getId());
                priceIndexation.setStatus(PriceIndexationStatusEnum.DRAFT);
                priceIndexation.setStatusMessage(null);
            }
            
            log.info("Computed formula for price indexation {}: adjustment factor = {}", 
                    priceIndexation.getId(), result.getValue());
            
        } catch (RatingException e) {
            log.error("Failed to compute formula for price indexation {}: {}", priceIndexation.getId(), e.getMessage());
            priceIndexation.setStatus(PriceIndexationStatusEnum.INVALID);
            priceIndexation.setStatusMessage(e.getMessage());
        }
    }

    /**
     * Validates status transitions according to the state machine:
     * DRAFT → CANCELLED | INVALID | PENDING
     * INVALID → DRAFT | CANCELLED
     * PENDING → SUCCESS | CANCELLED | FAILED
     * CANCELLED → (none - terminal)
     * SUCCESS → (none - terminal)
     * FAILED → (none - terminal)
     *
     * @param currentStatus the current status
     * @param newStatus the new status
     * @param lineId the line ID (for error messages)
     * @throws ValidationException if the transition is invalid
     */
    public void validateStatusTransition(PriceIndexationStatusEnum currentStatus, PriceIndexationStatusEnum newStatus, Long lineId) throws ValidationException {
        if (currentStatus == newStatus) {
            return; // No transition needed
        }

        // Define valid transitions
        boolean validTransition = false;
        // A null currentStatus throws a NullPointerException here instead of a
        // ValidationException.
        switch (currentStatus) {
            case DRAFT:
                validTransition = (newStatus == PriceIndexationStatusEnum.CANCELLED || 
                                 newStatus == PriceIndexationStatusEnum.INVALID || 
                                 newStatus == PriceIndexationStatusEnum.PENDING);
                break;
            case INVALID:
                validTransition = (newStatus == PriceIndexationStatusEnum.DRAFT || 
                                 newStatus == PriceIndexationStatusEnum.CANCELLED);
                break;
            case PENDING:
                validTransition = (newStatus == PriceIndexationStatusEnum.SUCCESS || 
                                 newStatus == PriceIndexationStatusEnum.CANCELLED || 
                                 newStatus == PriceIndexationStatusEnum.FAILED);
                break;
            case CANCELLED:
            case SUCCESS:
            case FAILED:
                // Terminal states - no transitions allowed
                validTransition = false;
                break;
            default:
                validTransition = false;
        }

        if (!validTransition) {
            throw new ValidationException(
                "Invalid status transition for price indexation " + lineId + " from " + currentStatus + " to " + newStatus);
        }
    }

    /**
     * Validates that a price indexation can be deleted.
     * Only DRAFT, INVALID, FAILED, or CANCELLED lines can be deleted.
     *
     * @param priceIndexation the price indexation to validate
     * @throws ValidationException if the line cannot be deleted
     */
    public void validateDeletion(PriceIndexation priceIndexation) throws ValidationException {
        // PENDING and SUCCESS lines cannot be deleted; remove calls this check before
        // super.remove.
        if (priceIndexation.getStatus() != PriceIndexationStatusEnum.DRAFT && 
            priceIndexation.getStatus() != PriceIndexationStatusEnum.INVALID &&
            priceIndexation.getStatus() != PriceIndexationStatusEnum.FAILED &&
            priceIndexation.getStatus() != PriceIndexationStatusEnum.CANCELLED) {
            throw new ValidationException(
                "Cannot delete price indexation " + priceIndexation.getId() + 
                " with status " + priceIndexation.getStatus() + 
                ". Only DRAFT, INVALID, FAILED, or CANCELLED lines can be deleted.");
        }
    }

    /**
     * Cancels a price indexation.
     * Validates the status transition before cancelling.
     *
     * @param priceIndexation the price indexation to cancel
     * @param statusMessage the status message to set
     * @return the updated price indexation
     * @throws ValidationException if the cancellation is not allowed
     */
    public PriceIndexation cancelPriceIndexation(PriceIndexation priceIndexation, String statusMessage) throws ValidationException {
        log.info("Cancelling price indexation {}", priceIndexation.getId());
        
        validateStatusTransition(priceIndexation.getStatus(), PriceIndexationStatusEnum.CANCELLED, priceIndexation.getId());
        
        priceIndexation.setStatus(PriceIndexationStatusEnum.CANCELLED);
        if (statusMessage != null) {
            priceIndexation.setStatusMessage(statusMessage);
        }
        
        return update(priceIndexation);
    }

    /**
     * Marks a price indexation as INVALID.
     * Validates the status transition before updating.
     *
     * @param priceIndexation the price indexation to mark as invalid
     * @param errorMessage the error message to set
     * @return the updated price indexation
     * @throws ValidationException if the transition is not allowed
     */
    public PriceIndexation markAsInvalid(PriceIndexation priceIndexation, String errorMessage) throws ValidationException {
        log.warn("Marking price indexation {} as INVALID: {}", priceIndexation.getId(), errorMessage);
        
        validateStatusTransition(priceIndexation.getStatus(), PriceIndexationStatusEnum.INVALID, priceIndexation.getId());
        
        priceIndexation.setStatus(PriceIndexationStatusEnum.INVALID);
        priceIndexation.setStatusMessage(errorMessage);
        
        return update(priceIndexation);
    }

    /**
     * Moves a price indexation from INVALID back to DRAFT.
     * This is typically done after fixing the underlying issue.
     *
     * @param priceIndexation the price indexation to move to DRAFT
     * @return the updated price indexation
     */
    public PriceIndexation moveToDraft(PriceIndexation priceIndexation) {
        // Any status other than INVALID is returned unchanged and not saved, so this never throws.
        if (priceIndexation.getStatus() == PriceIndexationStatusEnum.INVALID) {
            log.info("Moving price indexation {} back to DRAFT", priceIndexation.getId());
            priceIndexation.setStatus(PriceIndexationStatusEnum.DRAFT);
            priceIndexation.setStatusMessage(null);
            return update(priceIndexation);
        }
        return priceIndexation;
    }

    /**
     * Moves all non-cancelled price indexations of the given list to PENDING.
     *
     * @param lines list of price indexations to move to PENDING
     * @throws ValidationException if any transition is not allowed
     */
    public void moveLinesToPending(List<PriceIndexation> lines) throws ValidationException {
        if (lines == null || lines.isEmpty()) {
            return;
        }
        
        // One invalid line throws partway through the loop, and lines already set to PENDING stay
        // changed unless the transaction rolls back.
        for (PriceIndexation line : lines) {
            // Skip CANCELLED lines
            if (line.getStatus() != PriceIndexationStatusEnum.CANCELLED) {                        
                // Validate transition to PENDING
                validateStatusTransition(line.getStatus(), PriceIndexationStatusEnum.PENDING, line.getId());
                
                line.setStatus(PriceIndexationStatusEnum.PENDING);
                update(line);
            }
        }
    }

    /**
     * Cancels all price indexations of the given list.
     *
     * @param lines list of price indexations to cancel
     * @param statusMessage optional status message to set
     * @throws ValidationException if any transition is not allowed
     */
    public void cancelLines(List<PriceIndexation> lines, String statusMessage) throws ValidationException {
        if (lines == null || lines.isEmpty()) {
            return;
        }
        
        for (PriceIndexation line : lines) {
            // Skip if already cancelled
            if (line.getStatus() != PriceIndexationStatusEnum.CANCELLED) {
                // A SUCCESS or FAILED line in the list makes this throw, so callers should only
                // pass lines that can still be cancelled.
                validateStatusTransition(line.getStatus(), PriceIndexationStatusEnum.CANCELLED, line.getId());
                
                line.setStatus(PriceIndexationStatusEnum.CANCELLED);
                if (statusMessage != null) {
                    line.setStatusMessage(statusMessage);
                }
                update(line);
            }
        }
    }

    /**
     * Applies the indexation factor to a price indexation by creating a new Fixed PriceVersion.
     * 
     * This method:
     * 1. Validates referencePriceVersion and appliedAdjustmentFactor are not null
     * 2. Duplicates referencePriceVersion, setting its type to Fixed, its status to Published, and its validity.from to the current date
     * 3. Applies the adjustmentFactor to all prices in the new price version:
     *    - Simple price
     *    - All pricePlanMatrixLines prices
     *    - All tradingPricePlanVersions
     * 4. Sets validity.to on the latest published price version to the current date
     * 5. Updates sourcePriceVersion and targetPriceVersion on the price indexation
     * 6. Sets the price indexation status to SUCCESS
     *
     * @param priceIndexation the price indexation to apply the adjustment factor to
     * @return the updated price indexation
     * @throws BusinessException if the operation cannot be completed
     */
    public PriceIndexation applyIndexationFactor(PriceIndexation priceIndexation) throws BusinessException {
        log.debug("Applying indexation factor for price indexation {}", priceIndexation.getId());
        
        // Validate referencePriceVersion is not null
        if (priceIndexation.getReferencePriceVersion() == null) {
            throw new BusinessException("Reference price version is null for price indexation " + priceIndexation.getId());
        }
        
        if (priceIndexation.getAppliedAdjustmentFactor() == null) {
            throw new BusinessException("Applied adjustment factor is null for price indexation " + priceIndexation.getId());
        }
        
        // Retrieve the reference price version (must be persisted and managed)
        PricePlanMatrixVersion referencePriceVersion = pricePlanMatrixVersionService.retrieveIfNotManaged(priceIndexation.getReferencePriceVersion());
        
        BigDecimal adjustmentFactor = priceIndexation.getAppliedAdjustmentFactor();
        // Time is truncated so the new version starts, and the old one ends, at the start of the
        // same day.
        Date now = DateUtils.truncateTime(new Date());
        
        // The latest published version of this price plan matrix, looked up before the duplicate exists, is
        // end-dated at the current date below
        PricePlanMatrixVersion latestPublishedVersion = pricePlanMatrixVersionService.getLastPublishedVersion(referencePriceVersion.getPricePlanMatrix().getCode());
        
        // Duplicate the referencePriceVersion as a published fixed version valid from the current date
        DatePeriod newValidity = new DatePeriod(now,null);
        // The duplicate is created before the previous version is end-dated, so for a moment both
        // are open from today.
        PricePlanMatrixVersion newPriceVersion = pricePlanMatrixVersionService.duplicate(
                referencePriceVersion,
                referencePriceVersion.getPricePlanMatrix(),
                newValidity,
                VersionStatusEnum.PUBLISHED,
                PriceVersionTypeEnum.FIXED,
                false
        );
        
        // Apply adjustment factor to all prices in the new price version
        applyAdjustmentFactorToPriceVersion(newPriceVersion, adjustmentFactor);
        
        // Save the previous validity.to before updating
        Date previousLatestPublishedVersionValidityTo = latestPublishedVersion.getValidity() != null ? latestPublishedVersion.getValidity().getTo() : null;
        
        // The result of getLastPublishedVersion must not be null, or this line throws.
        if (latestPublishedVersion.getValidity() == null) {
            latestPublishedVersion.setValidity(new DatePeriod(null, now));
        } else {
            latestPublishedVersion.getValidity().setTo(now);
        }
        latestPublishedVersion = pricePlanMatrixVersionService.update(latestPublishedVersion);
        log.debug("Updated validity.to for latest published price version {} to {}", latestPublishedVersion.getId(), now);
        
        // Update priceIndexation with sourcePriceVersion and targetPriceVersion
        priceIndexation.setSourcePriceVersion(referencePriceVersion);
        // The previous end date is kept, possibly null, so that the old validity can be put back
        // later.
        priceIndexation.setSourcePriceVersionEndDate(previousLatestPublishedVersionValidityTo);
        priceIndexation.setTargetPriceVersion(newPriceVersion);
        
        // Set status to SUCCESS
        priceIndexation.setStatus(PriceIndexationStatusEnum.SUCCESS);
        priceIndexation.setStatusMessage(null);
        
        // Save and return
        return update(priceIndexation);
    }
    
    /**
     * Applies the adjustment factor to all price fields in a PricePlanMatrixVersion.
     *
     * @param priceVersion the price version to apply the factor to
     * @param adjustmentFactor the adjustment factor to apply
     * @return the updated price version
     * @throws BusinessException if the operation fails
     */
    private PricePlanMatrixVersion applyAdjustmentFactorToPriceVersion(PricePlanMatrixVersion priceVersion, BigDecimal adjustmentFactor) throws BusinessException {
        log.debug("Applying adjustment factor {} to price version {}", adjustmentFactor, priceVersion.getId());
        
        // Apply to simple price
        if (priceVersion.getPrice() != null) {
            // Each price is multiplied and rounded to 12 decimals using the provider's rounding
            // mode. Example: 10.00 × 1.035 = 10.350000000000.
            priceVersion.setPrice(priceVersion.getPrice().multiply(adjustmentFactor)
                    .setScale(12, appProvider.getRoundingMode().getRoundingMode()));
        }
        
        // Apply to all pricePlanMatrixLines
        if (priceVersion.getLines() != null) {
            for (PricePlanMatrixLine line : priceVersion.getLines()) {
                if (line.getValue() != null) {
                    line.setValue(line.getValue().multiply(adjustmentFactor)
                            .setScale(12, appProvider.getRoundingMode().getRoundingMode()));
                }
            }
        }
        
        // Apply to all tradingPricePlanVersions
        if (priceVersion.getTradingPricePlanVersions() != null) {
            for (TradingPricePlanVersion tradingVersion : priceVersion.getTradingPricePlanVersions()) {
                if (tradingVersion.getTradingPrice() != null) {
                    tradingVersion.setTradingPrice(tradingVersion.getTradingPrice().multiply(adjustmentFactor)
                            .setScale(12, appProvider.getRoundingMode().getRoundingMode()));
                }
                // Also apply to rate
                if (tradingVersion.getRate() != null) {
                    // The rate is multiplied by the same factor as the trading price.
                    tradingVersion.setRate(tradingVersion.getRate().multiply(adjustmentFactor)
                            .setScale(12, appProvider.getRoundingMode().getRoundingMode()));
                }
            }
        }
        
        // Save the price version
        return pricePlanMatrixVersionService.update(priceVersion);
    }

    @Override
    public void remove(PriceIndexation priceIndexation) throws BusinessException {
        log.info("Deleting price indexation {}", priceIndexation.getId());
        
        // Validate deletion is allowed
        validateDeletion(priceIndexation);
        
        super.remove(priceIndexation);
    }
    
    /**
     * Updates the status and status message of a price indexation in a new transaction.
     * This ensures the status is persisted immediately, even if the calling transaction
     * is marked for rollback or the entity becomes detached.
     *
     * @param id the ID of the price indexation
     * @param status the new status
     * @param statusMessage the new status message
     * @throws BusinessException if the price indexation is not found
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void updatePriceIndexationStatus(Long id, PriceIndexationStatusEnum status, String statusMessage) throws BusinessException {
        // REQUIRES_NEW makes this status change commit even if the caller's transaction later
        // rolls back. The status is written directly, without validateStatusTransition.
        PriceIndexation priceIndexation = findById(id);
        if (priceIndexation == null) {
            throw new BusinessException("PriceIndexation with id " + id + " not found");
        }
        
        priceIndexation.setStatus(status);
        priceIndexation.setStatusMessage(statusMessage);
        update(priceIndexation);
    }
}
