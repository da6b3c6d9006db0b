package org.cyberix.service.rating.indexation;

import jakarta.ejb.Stateless;
import jakarta.inject.Inject;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.cyberix.admin.exception.RatingException;
import org.cyberix.admin.exception.ValidationException;
import org.cyberix.model.catalog.PricePlanMatrixVersion;
import org.cyberix.model.catalog.RoundingModeEnum;
import org.cyberix.model.cpq.contract.Contract;
import org.cyberix.model.cpq.contract.ContractItem;
import org.cyberix.model.rating.indexation.Indexation;
import org.cyberix.model.rating.indexation.IndexationFormula;
import org.cyberix.model.rating.indexation.IndexationFormulaComponent;
import org.cyberix.model.rating.indexation.IndexationFormulaStatusEnum;
import org.cyberix.model.rating.indexation.IndexationStatusEnum;
import org.cyberix.model.rating.indexation.IndexationValue;
import org.cyberix.model.rating.indexation.IndexationValueStatusEnum;
import org.cyberix.service.base.BusinessService;

/**
 * Service for managing IndexationFormula entity with status management and validation.
 */
@Stateless
public class IndexationFormulaService extends BusinessService<IndexationFormula> {

    @Inject
    private IndexationService indexationService;

    @Inject
    private IndexationValueService indexationValueService;

    /**
     * Validates if a status transition is allowed for a formula.
     * 
     * Status transitions:
     * - DRAFT → PUBLISHED
     * - DRAFT → CLOSED
     * - PUBLISHED → IN_USE
     * - PUBLISHED → DRAFT
     * - PUBLISHED → CLOSED
     * - PUBLISHED → INVALID
     * - IN_USE → CLOSED (closing in-use formula requires force=true)
     * - IN_USE → INVALID
     * - IN_USE → PUBLISHED (when no longer referenced by any ContractItem)
     * - INVALID → PUBLISHED (when indexation restored and not used by any ContractItem)
     * - INVALID → IN_USE (when indexation restored and still used by at least one ContractItem)
     * - CLOSED → none (closed is terminal)
     * 
     * @param formulaCode Formula code for error message
     * @param currentStatus Current status
     * @param newStatus New status to transition to
     * @throws ValidationException if transition is invalid
     */
    public void validateStatusTransition(String formulaCode, IndexationFormulaStatusEnum currentStatus, IndexationFormulaStatusEnum newStatus) throws ValidationException {
        // Prevent same status transition
        if (currentStatus == newStatus) {
            // A same-status call is accepted silently as a no-op. Callers that must reject
            // repeats, such as publish and close, check this themselves.
            return;
        }

        boolean isValidTransition = false;

        // A null currentStatus throws NullPointerException here. Enum values not listed in this
        // switch leave the flag false and are rejected.
        switch (currentStatus) {
            case DRAFT:
                // DRAFT can go to PUBLISHED or CLOSED
                isValidTransition = (newStatus == IndexationFormulaStatusEnum.PUBLISHED || 
                                   newStatus == IndexationFormulaStatusEnum.CLOSED);
                break;

            case PUBLISHED:
                // PUBLISHED can go to IN_USE, DRAFT, CLOSED or INVALID
                isValidTransition = (newStatus == IndexationFormulaStatusEnum.IN_USE || 
                                   newStatus == IndexationFormulaStatusEnum.DRAFT || 
                                   newStatus == IndexationFormulaStatusEnum.CLOSED || 
                                   newStatus == IndexationFormulaStatusEnum.INVALID);
                break;

            case IN_USE:
                // IN_USE can go to CLOSED (requires force=true), INVALID, or PUBLISHED (when no longer used in ContractItems)
                // Note: force check must be done before calling this method
                isValidTransition = (newStatus == IndexationFormulaStatusEnum.CLOSED || 
                                   newStatus == IndexationFormulaStatusEnum.INVALID ||
                                   newStatus == IndexationFormulaStatusEnum.PUBLISHED);
                break;

            case INVALID:
                // INVALID can go to PUBLISHED or IN_USE, depending on whether
                // the formula is still referenced by ContractItems
                isValidTransition = (newStatus == IndexationFormulaStatusEnum.PUBLISHED ||
                                   newStatus == IndexationFormulaStatusEnum.IN_USE);
                break;

            case CLOSED:
                // CLOSED is terminal, no transitions allowed
                isValidTransition = false;
                break;
        }

        if (!isValidTransition) {
            throw new ValidationException(
                "Invalid status transition from " + currentStatus + " to " + newStatus + " for formula '" + formulaCode + "'"
            );
        }
    }

    /**
     * Validates that all indexations in formula components are in valid statuses.
     * Only ENABLED indexations in PUBLISHED or IN_USE status can be used in formulas.
     * 
     * @param formulaCode Formula code for error message
     * @param components Set of formula components to validate
     * @throws ValidationException if any indexation is invalid
     */
    public void validateIndexations(String formulaCode, Set<IndexationFormulaComponent> components) throws ValidationException {
        // A null or empty set always passes. A formula with no components can be published.
        if (components == null || components.isEmpty()) {
            return;
        }

        for (IndexationFormulaComponent component : components) {
            Indexation indexation = component.getIndexation();
            if (indexation == null) {
                throw new ValidationException(
                    "Formula '" + formulaCode + "' component has null indexation reference"
                );
            }

            // The disabled flag is checked before status, so a disabled indexation reports as
            // disabled even when its status is also wrong.
            if (indexation.isDisabled()) {
                throw new ValidationException(
                    "Only enabled indexations in statuses PUBLISHED and IN_USE can be used in formula '" + 
                    formulaCode + "'. Indexation '" + indexation.getCode() + "' is disabled"
                );
            }

            if (indexation.getStatus() != IndexationStatusEnum.PUBLISHED &&
                indexation.getStatus() != IndexationStatusEnum.IN_USE) {
                throw new ValidationException(
                    "Only enabled indexations in statuses PUBLISHED and IN_USE can be used in formula '" + 
                    formulaCode + "'. Indexation '" + indexation.getCode() + "' has status " + 
                    indexation.getStatus()
                );
            }
        }
    }

    /**
     * Calculates the invariant from formula components.
     * Invariant = 1 - SUM(factors)
     * 
     * @param components Set of formula components
     * @return Calculated invariant
     */
    public BigDecimal calculateInvariant(Set<IndexationFormulaComponent> components) {
        if (components == null || components.isEmpty()) {
            return BigDecimal.ONE;
        }

        // Null factors are ignored, so a component with no factor adds nothing. Example: factors
        // 0.25 and 0.5 give invariant 0.25. A sum above 1 would make the result negative, which
        // validateFactorSum rejects before saving.
        BigDecimal sumFactors = components.stream()
                .map(IndexationFormulaComponent::getFactor)
                .filter(factor -> factor != null)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        return BigDecimal.ONE.subtract(sumFactors);
    }

    /**
     * Validates that the sum of component factors does not exceed 1.
     * 
     * @param components Set of formula components
     * @throws ValidationException if sum exceeds 1
     */
    public void validateFactorSum(Set<IndexationFormulaComponent> components) throws ValidationException {
        if (components == null || components.isEmpty()) {
            return;
        }

        BigDecimal sumFactors = components.stream()
                .map(IndexationFormulaComponent::getFactor)
                .filter(factor -> factor != null)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // Equal to 1 is allowed, giving invariant 0. Because compareTo ignores scale, 1.00 passes
        // too.
        if (sumFactors.compareTo(BigDecimal.ONE) > 0) {
            throw new ValidationException(
                "Sum of formula component factors cannot exceed 1.0. Current sum: " + sumFactors
            );
        }
    }

    /**
     * Marks all PUBLISHED indexations used in formula components as IN_USE.
     * 
     * @param components Set of formula components
     * @throws ValidationException if marking fails
     */
    private void markIndexationsAsInUse(Set<IndexationFormulaComponent> components) throws ValidationException {
        if (components == null || components.isEmpty()) {
            return;
        }

        for (IndexationFormulaComponent component : components) {
            Indexation indexation = component.getIndexation();
            if (indexation != null && indexation.getStatus() == IndexationStatusEnum.PUBLISHED) {
                indexationService.markAsInUse(indexation);
            }
        }
    }

    @Override
    public void create(IndexationFormula formula) throws ValidationException {
        // Validate indexations
        validateIndexations(formula.getCode(), formula.getComponents());

        // Validate factor sum
        validateFactorSum(formula.getComponents());

        // Calculate invariant
        BigDecimal invariant = calculateInvariant(formula.getComponents());
        // The invariant is recomputed on every save, so any value supplied by the caller is
        // overwritten.
        formula.setInvariant(invariant);

        // Set back-reference for components
        if (formula.getComponents() != null) {
            // Each component must point back to its owning formula before persisting, so the
            // relationship is stored from the component side.
            for (IndexationFormulaComponent component : formula.getComponents()) {
                component.setFormula(formula);
            }
        }

        // Create formula
        super.create(formula);

        // Mark used indexations as IN_USE
        markIndexationsAsInUse(formula.getComponents());
    }

    @Override
    public IndexationFormula update(IndexationFormula formula) throws ValidationException {
        // Validate indexations only if not CLOSED or INVALID (marked so when an indexation is disabled)
        if (formula.getStatus() != IndexationFormulaStatusEnum.CLOSED && formula.getStatus() != IndexationFormulaStatusEnum.INVALID) {
            validateIndexations(formula.getCode(), formula.getComponents());
        }

        // Validate factor sum
        validateFactorSum(formula.getComponents());

        // Calculate invariant
        BigDecimal invariant = calculateInvariant(formula.getComponents());
        formula.setInvariant(invariant);

        // Set back-reference for components
        if (formula.getComponents() != null) {
            for (IndexationFormulaComponent component : formula.getComponents()) {
                component.setFormula(formula);
            }
        }

        IndexationFormula updatedFormula = super.update(formula);

        // Mark used indexations as IN_USE
        markIndexationsAsInUse(formula.getComponents());

        return updatedFormula;
    }

    /**
     * Publishes a formula.
     * 
     * @param formula Formula to publish
     * @return Updated formula
     * @throws ValidationException if formula is already published or has invalid indexations
     */
    public IndexationFormula publish(IndexationFormula formula) throws ValidationException {
        // Re-publishing is rejected explicitly, since validateStatusTransition silently accepts
        // same-status calls.
        if (formula.getStatus() == IndexationFormulaStatusEnum.PUBLISHED) {
            throw new ValidationException(
                "Formula '" + formula.getCode() + "' is already published"
            );
        }

        // Validate indexations are all PUBLISHED or IN_USE
        validateIndexations(formula.getCode(), formula.getComponents());

        // Validate status transition
        validateStatusTransition(formula.getCode(), formula.getStatus(), IndexationFormulaStatusEnum.PUBLISHED);

        formula.setStatus(IndexationFormulaStatusEnum.PUBLISHED);
        return update(formula);
    }

    /**
     * Closes a formula.
     * 
     * @param formula Formula to close
     * @param force If true, allows closing IN_USE formula
     * @return Updated formula
     * @throws ValidationException if formula is already closed or is IN_USE without force
     */
    public IndexationFormula close(IndexationFormula formula, boolean force) throws ValidationException {
        if (formula.getStatus() == IndexationFormulaStatusEnum.CLOSED) {
            throw new ValidationException(
                "Formula '" + formula.getCode() + "' is already closed"
            );
        }

        // Require force for IN_USE formulas
        if (formula.getStatus() == IndexationFormulaStatusEnum.IN_USE && !force) {
            throw new ValidationException(
                "Cannot close IN_USE formula '" + formula.getCode() + "' without force=true. " +
                "Formula is used in contract items."
            );
        }

        // Validate status transition
        validateStatusTransition(formula.getCode(), formula.getStatus(), IndexationFormulaStatusEnum.CLOSED);

        formula.setStatus(IndexationFormulaStatusEnum.CLOSED);
        return update(formula);
    }

    /**
     * Marks a formula as IN_USE.
     * 
     * @param formula Formula to mark
     * @return Updated formula
     * @throws ValidationException if transition is invalid
     */
    public IndexationFormula markAsInUse(IndexationFormula formula) throws ValidationException {
        // Statuses other than PUBLISHED are returned unchanged and nothing is saved, so repeated
        // calls are harmless.
        if (formula.getStatus() == IndexationFormulaStatusEnum.PUBLISHED) {
            // Validate status transition
            validateStatusTransition(formula.getCode(), formula.getStatus(), IndexationFormulaStatusEnum.IN_USE);
            
            formula.setStatus(IndexationFormulaStatusEnum.IN_USE);
            return update(formula);
        }
        return formula;
    }

    /**
     * Marks a PUBLISHED or IN_USE formula as INVALID.
     * 
     * @param formula Formula to mark
     * @return Updated formula
     * @throws ValidationException if transition is invalid
     */
    public IndexationFormula markAsInvalid(IndexationFormula formula) throws ValidationException {
        // Other statuses are left as they are. DRAFT and CLOSED formulas never become INVALID.
        if (formula.getStatus() == IndexationFormulaStatusEnum.PUBLISHED ||
            formula.getStatus() == IndexationFormulaStatusEnum.IN_USE) {
            // Validate status transition
            validateStatusTransition(formula.getCode(), formula.getStatus(), IndexationFormulaStatusEnum.INVALID);
            
            formula.setStatus(IndexationFormulaStatusEnum.INVALID);
            return update(formula);
        }
        return formula;
    }

    /**
     * Checks if all indexations linked to a formula are still valid (not disabled and in valid status).
     * Can optionally exclude one indexation being disabled from the check.
     * 
     * @param formula Formula to check
     * @param excludeFromDisabledCheck Indexation to exclude from "disabled" check (still check its validity)
     * @return true if all indexations are valid, false otherwise
     */
    public boolean areAllIndexationsValid(IndexationFormula formula, Indexation excludeFromDisabledCheck) {
        if (formula.getComponents() == null || formula.getComponents().isEmpty()) {
            return true;
        }

        for (IndexationFormulaComponent component : formula.getComponents()) {
            Indexation indexation = component.getIndexation();
            
            // A component without an indexation makes the whole formula invalid, mirroring the
            // exception in validateIndexations.
            if (indexation == null) {
                return false;
            }

            // Check if indexation is disabled (unless it's the one being excluded)
            if ((excludeFromDisabledCheck == null || !indexation.getId().equals(excludeFromDisabledCheck.getId())) 
                && indexation.isDisabled()) {
                return false;
            }

            // Check if indexation status is valid (PUBLISHED or IN_USE)
            if (indexation.getStatus() != IndexationStatusEnum.PUBLISHED && 
                indexation.getStatus() != IndexationStatusEnum.IN_USE) {
                return false;
            }
        }

        return true;
    }

    /**
     * Restores a formula from INVALID status after all its indexations become valid again.
     * Automatically determines if the formula should go to PUBLISHED or IN_USE status
     * based on whether it's still referenced by any ContractItem.
     * 
     * @param formula Formula to restore
     * @return Updated formula
     * @throws ValidationException if transition is invalid
     */
    public IndexationFormula restoreFromInvalid(IndexationFormula formula) throws ValidationException {
        // A non-INVALID formula is returned unchanged, so callers need not check the status first.
        if (formula.getStatus() != IndexationFormulaStatusEnum.INVALID) {
            return formula;
        }

        // Check if formula is still referenced by any ContractItem
        boolean isReferencedByContractItems = isFormulaReferencedByContractItems(formula, null);
        
        // Determine target status based on contract usage
        IndexationFormulaStatusEnum newStatus = isReferencedByContractItems 
            ? IndexationFormulaStatusEnum.IN_USE 
            : IndexationFormulaStatusEnum.PUBLISHED;

        // Validate status transition
        validateStatusTransition(formula.getCode(), formula.getStatus(), newStatus);

        formula.setStatus(newStatus);
        return update(formula);
    }

    /**
     * Finds all formulas that use a specific indexation.
     * 
     * @param indexation Indexation to search for
     * @return List of formulas that contain components linked to this indexation
     */
    public List<IndexationFormula> findFormulasByIndexation(Indexation indexation) {
        TypedQuery<IndexationFormula> query = getEntityManager().createNamedQuery("IndexationFormula.findByIndexationId", IndexationFormula.class);
        // The named query is defined on the entity. The indexation must already have an id, or the
        // query matches nothing.
        query.setParameter("indexationId", indexation.getId());
        return query.getResultList();
    }

    /**
     * Finds all formula codes that reference a specific indexation.
     * 
     * @param indexation Indexation to search for
     * @return List of formula codes
     */
    public List<String> findFormulaCodesByIndexation(Indexation indexation) {
        Query query = getEntityManager().createNamedQuery("IndexationFormula.findCodesByIndexationId");
        query.setParameter("indexationId", indexation.getId());
        return query.getResultList();
    }

    /**
     * Marks all formulas using a specific indexation as INVALID.
     * 
     * @param indexation Indexation that was disabled
     * @throws ValidationException if any formula cannot be marked as invalid
     */
    public void markFormulasAsInvalidForIndexation(Indexation indexation) throws ValidationException {
        List<IndexationFormula> formulas = findFormulasByIndexation(indexation);
        
        for (IndexationFormula formula : formulas) {
            // Only PUBLISHED or IN_USE formulas can be marked as INVALID
            if (formula.getStatus() == IndexationFormulaStatusEnum.PUBLISHED ||
                formula.getStatus() == IndexationFormulaStatusEnum.IN_USE) {
                
                markAsInvalid(formula);
            }
        }
    }

    /**
     * Restores formulas that were marked INVALID when an indexation becomes valid again.
     * Only restores if ALL indexations of the formula are valid.
     * The formula is restored to PUBLISHED or IN_USE based on contract usage.
     * 
     * @param indexation Indexation that becomes valid
     * @throws ValidationException if any formula cannot be restored
     */
    public void restoreFormulasForIndexation(Indexation indexation) throws ValidationException {
        List<IndexationFormula> formulas = findFormulasByIndexation(indexation);
        
        for (IndexationFormula formula : formulas) {
            if (formula.getStatus() == IndexationFormulaStatusEnum.INVALID) {
                // Check if all indexations are valid (excluding the one being enabled)
                boolean allIndexationsValid = areAllIndexationsValid(formula, indexation);
                
                // A formula with any other invalid indexation stays INVALID until that one is
                // restored too.
                if (allIndexationsValid) {
                    restoreFromInvalid(formula);
                }
            }
        }
    }

    /**
     * Deletes a formula if it's not IN_USE.
     * 
     * @param formula Formula to delete
     * @throws ValidationException if formula is IN_USE
     */
    @Override
    public void remove(IndexationFormula formula) throws ValidationException {
        // Only IN_USE blocks deletion. PUBLISHED, INVALID and CLOSED formulas can be removed.
        if (formula.getStatus() == IndexationFormulaStatusEnum.IN_USE) {
            throw new ValidationException(
                "Formula '" + formula.getCode() + "' is in use and cannot be deleted."
            );
        }
        super.remove(formula);
    }

    /**
     * Checks if a formula is referenced by any ContractItem.
     * 
     * @param formula Formula to check
     * @param excludeItemId Contract item ID to exclude from the check (used before removal/modification)
     * @return true if formula is referenced by contract items
     */
    private boolean isFormulaReferencedByContractItems(IndexationFormula formula, Long excludeItemId) {
        // The JPQL is built from constants only. The optional exclusion clause and its parameter
        // must stay in step, or the query fails on an unbound or unknown parameter.
        String queryStr = "SELECT COUNT(ci) FROM ContractItem ci WHERE ci.formula.id = :formulaId";
        
        // Excluding the item being removed or modified avoids counting a reference that is about
        // to disappear.
        if (excludeItemId != null) {
            queryStr += " AND ci.id != :excludeItemId";
        }
        
        Query query = getEntityManager().createQuery(queryStr);
        query.setParameter("formulaId", formula.getId());
        
        if (excludeItemId != null) {
            query.setParameter("excludeItemId", excludeItemId);
        }
        
        Long count = (Long) query.getSingleResult();
        // COUNT in JPQL returns a Long, so the cast holds. Zero rows yields 0, which means not
        // referenced.
        return count > 0;
    }

    /**
     * Marks an IN_USE formula as PUBLISHED if it's not referenced by any other contract items.
     * This is a generic method that can be called from different contexts (ContractItem deletion/modification).
     * 
     * @param formula Formula to check and potentially mark as PUBLISHED
     * @param excludeItemId Contract item ID to exclude from check (null to exclude none)
     * @return Updated formula (or original if no update needed)
     * @throws ValidationException if status transition is invalid
     */
    public IndexationFormula markAsPublishedIfNotUsed(IndexationFormula formula, Long excludeItemId) throws ValidationException {
        // Only IN_USE formulas are reconsidered; all other statuses, and null, are returned
        // unchanged.
        if (formula == null || formula.getStatus() != IndexationFormulaStatusEnum.IN_USE) {
            return formula;
        }
        
        // Check if formula is still referenced by other contract items
        boolean isStillReferenced = isFormulaReferencedByContractItems(formula, excludeItemId);
        
        if (!isStillReferenced) {
            // No longer referenced: mark as PUBLISHED
            validateStatusTransition(formula.getCode(), formula.getStatus(), IndexationFormulaStatusEnum.PUBLISHED);
            formula.setStatus(IndexationFormulaStatusEnum.PUBLISHED);
            return update(formula);
        }
        
        return formula;
    }

    /**
     * Validates if a formula can be computed.
     * 
     * @param formula Formula to validate
     * @throws ValidationException if formula cannot be computed
     */
    public void validateFormulaCanBeComputed(IndexationFormula formula) throws ValidationException {
        // DRAFT and PUBLISHED formulas are allowed to compute; only INVALID and CLOSED are
        // refused.
        if (formula.getStatus() == IndexationFormulaStatusEnum.INVALID) {
            throw new ValidationException(
                "Formula '" + formula.getCode() + "' is INVALID and cannot be computed"
            );
        }

        if (formula.getStatus() == IndexationFormulaStatusEnum.CLOSED) {
            throw new ValidationException(
                "Formula '" + formula.getCode() + "' is CLOSED and cannot be computed anymore"
            );
        }

    }

    /**
     * Result class for reference date calculation.
     */
    public static class ComputeReferenceDateResult {
        /**
         * An immutable pair. The version is null whenever the reference date came from the
         * contract under LAST.
         */
        private final Date referenceDate;
        private final PricePlanMatrixVersion referencePriceVersion;

        public ComputeReferenceDateResult(Date referenceDate, PricePlanMatrixVersion referencePriceVersion) {
            this.referenceDate = referenceDate;
            this.referencePriceVersion = referencePriceVersion;
        }

        public Date getReferenceDate() {
            return referenceDate;
        }

        public PricePlanMatrixVersion getReferencePriceVersion() {
            return referencePriceVersion;
        }
    }

    /**
     * Calculates the reference date for a formula computation based on contract configuration.
     * 
     * The reference date is determined by:
     * 1. contractItem.contract.referencePrice: INITIAL or LAST
     *    - If LAST: use last PricePlanMatrixVersion validity.from date, else contract.referenceIndexValueDate
     *    - If INITIAL: use contract.referenceIndexValueDate (if filled), else first PricePlanMatrixVersion validity.from
     * 
     * @param contractItem Contract item (must have contract and pricePlan)
     * @return computeReferenceDateResult containing reference date and the PricePlanMatrixVersion used (can be null)
     * @throws RatingException if required data is missing or invalid
     */
    public ComputeReferenceDateResult calculateReferenceDate(ContractItem contractItem) throws RatingException {
        if (contractItem == null || contractItem.getContract() == null) {
            throw new RatingException("Contract item and contract must not be null");
        }

        Contract contract = contractItem.getContract();
        
        if (contract.getReferencePrice() == null) {
            throw new RatingException(
                "Contract '" + contract.getCode() + "' must have referencePrice set for indexation");
        }

        if (contractItem.getPricePlan() == null) {
            throw new RatingException("Contract item '" + contractItem.getCode() + "' must have price plan for indexation");
        }

        // Get all PricePlanMatrixVersions for the price plan, ordered by start date (ascending)
        TypedQuery<PricePlanMatrixVersion> query = getEntityManager().createNamedQuery(
                "PricePlanMatrixVersion.findVersionsByPricePlanOrderedByStartDate", PricePlanMatrixVersion.class);
        query.setParameter("pricePlan", contractItem.getPricePlan());
        List<PricePlanMatrixVersion> versions = query.getResultList();

        Date referenceDate = null;
        PricePlanMatrixVersion referenceVersion = null;

        // A switch on a null enum would throw NullPointerException, which is why referencePrice is
        // checked above.
        switch (contract.getReferencePrice()) {
            case INITIAL: {
                referenceDate = contract.getReferenceIndexValueDate();
                // INITIAL always needs a first version with validity, even when the contract date
                // is set, because that version is returned as the reference price version. The
                // message text adapts to whether the date is also missing.
                if (versions.isEmpty() || versions.get(0).getValidity() == null) {
                    throw new RatingException(
                        "Cannot determine reference price version " + (referenceDate == null ? "and reference date" : "")+
                        " for contract item '" + contractItem.getCode() + 
                        "': contract has " + (referenceDate == null ? "no referenceIndexValueDate and " : "") + 
                        "no price versions with start date");
                }
                referenceVersion = versions.get(0);
                // The contract's referenceIndexValueDate takes precedence; the first version's
                // start date is used only as a fallback. This fallback may still be null if
                // validity.from is unset.
                if (referenceDate == null) {
                    referenceDate = versions.get(0).getValidity().getFrom();                    
                }

                break;
            }

            case LAST: {
                // LAST prefers the latest version's start date. Because the query orders by start
                // date ascending, the last element is the latest one.
                if (!versions.isEmpty()) {
                    PricePlanMatrixVersion lastVersion = versions.get(versions.size() - 1);
                    if (lastVersion.getValidity() != null && lastVersion.getValidity().getFrom() != null) {
                        referenceDate = lastVersion.getValidity().getFrom();
                        referenceVersion = lastVersion;
                    }
                }
                // If there is no usable version, the contract date is used and the reference
                // version stays null in the result.
                if(referenceDate==null) {	
	                if (contract.getReferenceIndexValueDate() != null) {
	                    referenceDate = contract.getReferenceIndexValueDate();
	                } else {
	                    throw new RatingException("Cannot determine reference date for contract item '" + contractItem.getCode() + 
	                            "': no price versions with start date and contract has no referenceIndexValueDate");
	                }
                }
                break;
            }

            default:
                throw new RatingException("Unknown reference price type '" + contract.getReferencePrice() + 
                        "' for contract '" + contract.getCode() + "'");
        }


        return new ComputeReferenceDateResult(referenceDate, referenceVersion);
    }

    /**
     * Computation result with metadata.
     */
    public static class ComputeResult {
        private final BigDecimal value;
        private final boolean usedUnpublishedIndex;
        private final Date referenceDate;
        private final Date targetDate;
        private final RoundingModeEnum roundingMode;
        private final Integer roundingPrecision;
        private final Long formulaId;
        private final String formulaCode;
        private final PricePlanMatrixVersion referencePriceVersion;

        /**
         * The shorter constructors leave the remaining fields null, including
         * referencePriceVersion, formulaId and formulaCode.
         */
        public ComputeResult(BigDecimal value, boolean usedUnpublishedIndex) {
            this(value, usedUnpublishedIndex, null, null, null, null, null, null, null);
        }

        public ComputeResult(BigDecimal value, boolean usedUnpublishedIndex, Date referenceDate) {
            this(value, usedUnpublishedIndex, referenceDate, null, null, null, null, null, null);
        }

        public ComputeResult(BigDecimal value, boolean usedUnpublishedIndex, Date referenceDate, Date targetDate,
                           RoundingModeEnum roundingMode, Integer roundingPrecision) {
            this(value, usedUnpublishedIndex, referenceDate, targetDate, null, roundingMode, roundingPrecision, null, null);
        }

        public ComputeResult(BigDecimal value, boolean usedUnpublishedIndex, Date referenceDate, Date targetDate,
                           PricePlanMatrixVersion referencePriceVersion, RoundingModeEnum roundingMode, Integer roundingPrecision,
                           Long formulaId, String formulaCode) {
            this.value = value;
            this.usedUnpublishedIndex = usedUnpublishedIndex;
            this.referenceDate = referenceDate;
            this.targetDate = targetDate;
            this.roundingMode = roundingMode;
            this.roundingPrecision = roundingPrecision;
            this.formulaId = formulaId;
            this.formulaCode = formulaCode;
            this.referencePriceVersion = referencePriceVersion;
        }

        public BigDecimal getValue() { return value; }
        public boolean isUsedUnpublishedIndex() { return usedUnpublishedIndex; }
        public Date getReferenceDate() { return referenceDate; }
        public Date getTargetDate() { return targetDate; }
        public RoundingModeEnum getRoundingMode() { return roundingMode; }
        public Integer getRoundingPrecision() { return roundingPrecision; }
        public Long getFormulaId() { return formulaId; }
        public String getFormulaCode() { return formulaCode; }
        public PricePlanMatrixVersion getReferencePriceVersion() { return referencePriceVersion; }
    }

    /**
     * Computes the formula value with base date and target date.
     * 
     * Formula: Result = SUM(IndexValue(t) / IndexValue(b) * Factor) + Invariant
     * - b (reference date) is the base date for calculating the delta
     * - t (target date) is the date at which the delta is calculated
     * 
     * @param formula Formula to compute
     * @param referenceDate Base reference date (b)
     * @param targetDate Date at which delta is calculated (t)
     * @param allowUnpublishedIndex If false, restrict to PUBLISHED/IN_USE values, else allow DRAFT
     * @return computeResult containing the computed value and metadata
     * @throws RatingException if index value is missing or zero at reference date, or missing at target date
     */
    public ComputeResult computeFormulaValue(IndexationFormula formula, Date referenceDate, Date targetDate, 
            boolean allowUnpublishedIndex) throws RatingException {

        // This throws ValidationException for INVALID or CLOSED formulas, which is not the
        // RatingException declared by this method.
        validateFormulaCanBeComputed(formula);

        if (formula.getComponents() == null || formula.getComponents().isEmpty()) {
            // With no components the result is just the invariant, which calculateInvariant sets
            // to 1 for an empty set. A missing invariant also falls back to 1.
            BigDecimal result = formula.getInvariant() != null ? formula.getInvariant() : BigDecimal.ONE;
            result = applyRounding(result, formula);
            return new ComputeResult(result, false, referenceDate, targetDate, 
                null, formula.getRoundingMode(), formula.getRoundingPrecision(), 
                formula.getId(), formula.getCode());
        }

        BigDecimal sum = BigDecimal.ZERO;
        boolean usedDraft = false;

        for (IndexationFormulaComponent component : formula.getComponents()) {
            Indexation indexation = component.getIndexation();

            // Get index value at the base reference date BEFORE using it
            IndexationValue referenceValue = indexationValueService.findValueAtDate(indexation, referenceDate, allowUnpublishedIndex);
            // Both lookups fail fast. No partial sum is ever returned if any component lacks a
            // value at either date.
            if ( referenceValue == null ) {
                throw new RatingException("Index '" + indexation.getCode() + 
                            "' has no valid value at reference date " + referenceDate);
            }

            IndexationValue targetValue = indexationValueService.findValueAtDate(indexation, targetDate, allowUnpublishedIndex);

            if (targetValue == null) {
                // No value at target date - cannot compute
                throw new RatingException("Index '" + indexation.getCode() + 
                        "' has no valid value at target date " + targetDate);
            }

            // Track if we're using DRAFT values
            if (referenceValue.getStatus() == IndexationValueStatusEnum.DRAFT ||
                targetValue.getStatus() == IndexationValueStatusEnum.DRAFT) {
                usedDraft = true;
            }

            // Calculate delta: IndexValue(t) / IndexValue(b)
            if (referenceValue.getValue() == null || referenceValue.getValue().compareTo(BigDecimal.ZERO) == 0) {
                // Reference value is zero - cannot compute delta
                throw new RatingException("Index '" + indexation.getCode() + 
                        "' has zero or null value at reference date " + referenceDate + ", cannot compute delta");
            }

            // Scale 12 keeps the ratio precise before weighting; final rounding happens later in
            // applyRounding. Example: target 105, reference 100 gives delta 1.050000000000. With
            // the factor 0.6, the weighted term is 0.63.
            BigDecimal delta = targetValue.getValue()
                    .divide(referenceValue.getValue(), 12, 
                            formula.getRoundingMode() == null ? RoundingModeEnum.HALF_EVEN.getRoundingMode() : formula.getRoundingMode().getRoundingMode());


            // Multiply by factor and add to sum; a component with no factor adds nothing, as in calculateInvariant
            BigDecimal weightedDelta = component.getFactor() == null ? BigDecimal.ZERO : delta.multiply(component.getFactor());
            sum = sum.add(weightedDelta);
        }

        // Add invariant
        BigDecimal invariant = formula.getInvariant() != null ? formula.getInvariant() : BigDecimal.ZERO;
        BigDecimal result = sum.add(invariant);

        // Apply rounding
        result = applyRounding(result, formula);

        return new ComputeResult(result, usedDraft, referenceDate, targetDate, 
                null, formula.getRoundingMode(), formula.getRoundingPrecision(), formula.getId(), formula.getCode());
    }


    /**
     * Convenience method: calculates reference date according to contract configuration and computes formula.
     * 
     * This method automatically determines the reference date (base date for index calculations)
     * based on the contract's referencePrice parameter:
     * - INITIAL: uses contract.referenceIndexValueDate if filled, else first PricePlanMatrixVersion validity.from
     * - LAST: uses last PricePlanMatrixVersion validity.from, else contract.referenceIndexValueDate
     * 
     * @param contractItem Contract item (must have contract, pricePlan, and formula)
     * @param targetDate Date at which delta is calculated
     * @param allowUnpublishedIndex If false, restrict to PUBLISHED/IN_USE values, else allow DRAFT
     * @return computeResult containing the computed value and metadata including price version
     * @throws RatingException if reference date cannot be calculated or formula computation fails
     */
    public ComputeResult computeFormulaFromContractItem(ContractItem contractItem, 
            Date targetDate, boolean allowUnpublishedIndex) throws RatingException {
        
        if (contractItem == null) {
            throw new RatingException("Contract item must not be null");
        }

        if (contractItem.getFormula() == null) {
            throw new RatingException("Contract item '" + contractItem.getCode() + 
                    "' has no formula assigned");
        }

        IndexationFormula formula = contractItem.getFormula();
        ComputeReferenceDateResult referenceDateResult = calculateReferenceDate(contractItem);
        
        ComputeResult baseResult = computeFormulaValue(formula, referenceDateResult.getReferenceDate(), 
                targetDate, allowUnpublishedIndex);
        
        // The result is rebuilt to attach the reference price version, which computeFormulaValue
        // always leaves null. The value and the draft flag carry over unchanged.
        return new ComputeResult(baseResult.getValue(), baseResult.isUsedUnpublishedIndex(), 
                referenceDateResult.getReferenceDate(), targetDate, 
                referenceDateResult.getReferencePriceVersion(), 
                formula.getRoundingMode(), formula.getRoundingPrecision(), 
                formula.getId(), formula.getCode());
    }

    /**
     * Applies rounding to the value.
     */
    private BigDecimal applyRounding(BigDecimal value, IndexationFormula formula) {
        // Rounding is applied only when both precision and mode are set; otherwise the scale-12
        // arithmetic result is returned as is.
        if (formula.getRoundingPrecision() != null && formula.getRoundingMode() != null) {
            return value.setScale(formula.getRoundingPrecision(), formula.getRoundingMode().getRoundingMode());
        }
        return value;
    }
}
