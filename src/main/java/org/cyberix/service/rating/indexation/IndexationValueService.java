package org.cyberix.service.rating.indexation;

import jakarta.ejb.Stateless;
import jakarta.inject.Inject;
import jakarta.persistence.Query;

import java.util.Date;
import java.util.List;

import org.cyberix.admin.exception.ValidationException;
import org.cyberix.model.DatePeriod;
import org.cyberix.model.rating.indexation.Indexation;
import org.cyberix.model.rating.indexation.IndexationStatusEnum;
import org.cyberix.model.rating.indexation.IndexationValue;
import org.cyberix.model.rating.indexation.IndexationValueStatusEnum;
import org.cyberix.model.shared.DateUtils;
import org.cyberix.service.base.PersistenceService;

/**
 * Service for managing IndexationValue entities and business rules.
 */
@Stateless
public class IndexationValueService extends PersistenceService<IndexationValue> {

    @Inject
    private IndexationService indexationService;

    @Inject
    private IndexationFormulaService indexationFormulaService;
   
    /**
     * Validates that a status transition is allowed.
     *
     * @param currentStatus the current status
     * @param newStatus the new status
     * @param id the value ID (for error messages)
     * @throws ValidationException if the transition is not allowed
     */
    public void validateStatusTransition(Long id, IndexationValueStatusEnum currentStatus, IndexationValueStatusEnum newStatus) throws ValidationException {
        if (currentStatus == newStatus) {
            return; // No transition needed
        }
        
        // Valid transitions according to the state machine:
        // DRAFT → PUBLISHED (via publish action)
        // DRAFT → CLOSED (direct close without publishing)
        // PUBLISHED → CLOSED
        // CLOSED → (no transitions allowed)
        
        boolean isValidTransition = false;
        // A null currentStatus fails here with a NullPointerException from the switch, before any
        // transition message is built; the equality check above only lets a null through when both
        // statuses are null.
        switch (currentStatus) {
            case DRAFT:
                isValidTransition = (newStatus == IndexationValueStatusEnum.PUBLISHED || newStatus == IndexationValueStatusEnum.CLOSED);
                break;
            case PUBLISHED:
                isValidTransition = (newStatus == IndexationValueStatusEnum.CLOSED);
                break;
            case CLOSED:
                isValidTransition = false; // No transitions from CLOSED
                break;
        }
        
        if (!isValidTransition) {
            throw new ValidationException("Invalid status transition from " + currentStatus + " to " + newStatus + " for indexation value ID " + id);
        }
    }
    
    /**
     * Validates that no overlap exists with other PUBLISHED indexation values for the same indexation.
     *
     * @param indexationValue the indexation value to validate
     * @throws ValidationException if an overlap is detected
     */
    public void validateNoOverlap(IndexationValue indexationValue) throws ValidationException {
        // No validity period, or one with no bounds, is valid at all dates, as findValueAtDate reads it
        DatePeriod validity = indexationValue.getValidity() != null ? indexationValue.getValidity() : new DatePeriod();
        
        // Find other PUBLISHED indexation values for the same indexation
        List<IndexationValue> publishedValues = getEntityManager()
            .createQuery("SELECT iv FROM IndexationValue iv WHERE iv.indexation = :indexation AND iv.status = :status AND iv.id != :currentId",
                    IndexationValue.class)
            .setParameter("indexation", indexationValue.getIndexation())
            .setParameter("status", IndexationValueStatusEnum.PUBLISHED)
            .setParameter("currentId", indexationValue.getId() != null ? indexationValue.getId() : -1L)
            .getResultList();
        
        // Only PUBLISHED values for the same indexation are compared; DRAFT and CLOSED values
        // never block publication, and the current row is excluded by id, or by -1 when it has not
        // been saved yet.
        for (IndexationValue existingValue : publishedValues) {
            DatePeriod existingValidity = existingValue.getValidity() != null ? existingValue.getValidity() : new DatePeriod();
            
            // Check if periods overlap
            if (DateUtils.isPeriodsOverlap(
                    validity.getFrom(), validity.getTo(),
                    existingValidity.getFrom(), existingValidity.getTo())) {
                // The message prints periods as [from,to[, so a period that ends on the day
                // another begins is reported in the same half-open form used by findValueAtDate.
                throw new ValidationException("Indexation value " + indexationValue.getId() + 
                    " from indexation '" + indexationValue.getIndexation().getCode() + 
                    "' (validity=[" + validity.getFrom() + "," + 
                    validity.getTo() + "[) overlaps with indexation value " + 
                    existingValue.getId() + " (validity=[" + existingValidity.getFrom() + 
                    "," + existingValidity.getTo() + 
                    "[). Overlap is not allowed for published indexation value.");
            }
        }
    }
    
    /**
     * Publishes an indexation value, making it active.
     * 
     * This method:
     * - Validates the status transition (DRAFT → PUBLISHED)
     * - Checks that value is not null
     * - Validates no overlap with other published values
     * - Sets the publicationDate (defaults to current date if not provided)
     * - Updates the status to PUBLISHED
     *
     * @param indexationValue the indexation value to publish
     * @param publicationDate an optional publication date (can be null)
     * @return the published indexation value
     * @throws ValidationException if the operation cannot be completed
     */
    public IndexationValue publish(IndexationValue indexationValue, Date publicationDate) throws ValidationException {
  
        // Validate status transition
        validateStatusTransition(indexationValue.getId(), indexationValue.getStatus(), IndexationValueStatusEnum.PUBLISHED);
        
        // Check that value has a value defined
        if (indexationValue.getValue() == null) {
            // This runs after the transition check, so a CLOSED value fails on the transition rule
            // before the missing value is ever reported.
            throw new ValidationException("Indexation value " + indexationValue.getId() + 
                " from indexation '" + indexationValue.getIndexation().getCode() + 
                "' has no value and cannot be published.");
        }
        
        // The transition check also lets an already PUBLISHED value through, because equal
        // statuses return early; this check is what stops a second publish from resetting the
        // publication date.
        if (indexationValue.getStatus() != IndexationValueStatusEnum.DRAFT) {
            throw new ValidationException("Indexation value " + indexationValue.getId() + 
                " from indexation '" + indexationValue.getIndexation().getCode() + 
                "' is in status " + indexationValue.getStatus() + 
                " and cannot be published. Only DRAFT indexation values can be published.");
        }
        // Validate no overlap with other published values
        validateNoOverlap(indexationValue);
        
        // Set publication date (default to current date if not provided)
        indexationValue.setPublicationDate(publicationDate != null ? publicationDate : new Date());
        
        // Update status to PUBLISHED
        indexationValue.setStatus(IndexationValueStatusEnum.PUBLISHED);
        
        // Update the entity
        IndexationValue updatedValue = update(indexationValue);
        
        // Mark the indexation as PUBLISHED if it was DRAFT
        Indexation indexation = indexationValue.getIndexation();
        // The parent indexation only moves forward from DRAFT; an indexation that is already
        // PUBLISHED or IN_USE is left unchanged.
        if (indexation.getStatus() == IndexationStatusEnum.DRAFT) {
            indexationService.markAsPublished(indexation);
        }
        
        // The merged instance from update is returned, so callers should use it rather than the
        // argument.
        return updatedValue;
    }
    
    /**
     * Closes an indexation value (terminates it without deleting).
     * 
     * Closure is allowed from DRAFT or PUBLISHED status.
     * Closing a PUBLISHED indexation value of an IN_USE indexation fails unless the force parameter is set to true,
     * in which case formulas using it will become invalid.
     *
     * @param indexationValue the indexation value to close
     * @param force if true, allows closing a published value of an indexation in use
     * @return the closed indexation value
     * @throws ValidationException if the operation cannot be completed
     */
    public IndexationValue close(IndexationValue indexationValue, boolean force) throws ValidationException {
        // The force check comes before the transition check, so closing a PUBLISHED value of an
        // IN_USE indexation without force reports the formula error rather than a transition
        // error.
        Indexation indexation = indexationValue.getIndexation();
        
        // Closing a PUBLISHED value of an indexation IN_USE requires force
        if (indexationValue.getStatus() == IndexationValueStatusEnum.PUBLISHED
                && indexation.getStatus() == IndexationStatusEnum.IN_USE && !force) {
            throw new ValidationException("Indexation value " + indexationValue.getId() + 
                " from indexation '" + indexation.getCode() + 
                "' used by formulas [] cannot be closed. You can force close (force=true) the indexation value, but the formulas will become invalid.");
        }
        
        // Closing an already CLOSED value passes here because equal statuses are accepted, and it
        // is saved again unchanged.
        validateStatusTransition(indexationValue.getId(), indexationValue.getStatus(), IndexationValueStatusEnum.CLOSED);
        indexationValue.setStatus(IndexationValueStatusEnum.CLOSED);
        return update(indexationValue);
    }
    
    /**
     * Overrides remove to add custom validation logic.
     * 
     * Prevents deletion if:
     * - The indexation value is PUBLISHED
     * - AND the parent indexation is IN_USE
     * - AND at least one formula uses this indexation
     *
     * @param indexationValue the indexation value to delete
     * @throws ValidationException if deletion is not allowed
     */
    @Override
    public void remove(IndexationValue indexationValue) throws ValidationException {
        // Deletion is blocked only in one combination: a PUBLISHED value, an IN_USE indexation and
        // at least one formula code found. DRAFT and CLOSED values can always be deleted here.
        Indexation indexation = indexationValue.getIndexation();
        
        // Check if the indexation value is published and the indexation is in use
        if (indexationValue.getStatus() == IndexationValueStatusEnum.PUBLISHED &&
            indexation.getStatus() == IndexationStatusEnum.IN_USE) {
            
            // Find formulas that use this indexation
            List<String> formulaCodes = indexationFormulaService.findFormulaCodesByIndexation(indexation);
            
            // A null or empty list of formula codes lets deletion go ahead even when the
            // indexation is IN_USE.
            if (formulaCodes != null && !formulaCodes.isEmpty()) {
                throw new ValidationException("Indexation value " + indexationValue.getId() + 
                    " from published indexation '" + indexation.getCode() + 
                    "' used by formulas " + formulaCodes + 
                    " cannot be deleted. (Close it first)");
            }

        }
        
        super.remove(indexationValue);
    }
    
    /**
     * Finds the active indexation value at a given date.
     * 
     * An indexation value is "active" if:
     * - Its status is PUBLISHED (or DRAFT if allowDraft=true)
     * - Its validity period contains the search date (validity.from <= date < validity.to)
     * - If multiple values match, the most recently published one (by publicationDate) is returned
     *
     * @param indexation the indexation to search in
     * @param date the date to search for
     * @param allowDraft if true, includes DRAFT values; if false, only PUBLISHED values
     * @return the active indexation value, or null if none found
     */
    public IndexationValue findValueAtDate(Indexation indexation, Date date, boolean allowDraft) {
        // A null bound is open on that side. The period is half-open: a value valid up to 1 March
        // is not found for 1 March itself.
        StringBuilder queryStr = new StringBuilder(
            "SELECT iv FROM IndexationValue iv WHERE iv.indexation = :indexation " +
            "AND (iv.validity.from IS NULL OR iv.validity.from <= :date) " +
            "AND (iv.validity.to IS NULL OR iv.validity.to > :date)");
        
        if (allowDraft) {
            queryStr.append(" AND (iv.status = :publishedStatus OR iv.status = :draftStatus)");
        } else {
            queryStr.append(" AND iv.status = :publishedStatus");
        }
        
        // Order by publicationDate descending to get the most recently published value first
        queryStr.append(" ORDER BY iv.publicationDate DESC");
        
        // The parameter names have to match the status clause appended above; draftStatus is bound
        // only when that clause was added.
        Query query = getEntityManager().createQuery(queryStr.toString(), IndexationValue.class)
            .setParameter("indexation", indexation)
            .setParameter("date", date)
            .setParameter("publishedStatus", IndexationValueStatusEnum.PUBLISHED);
        
        if (allowDraft) {
            query.setParameter("draftStatus", IndexationValueStatusEnum.DRAFT);
        }
        
        // Return the first match
        query.setMaxResults(1);
        List<IndexationValue> results = query.getResultList();
        // When several values match, the one with the latest publicationDate wins. Ordering of
        // DRAFT values, which may have no publication date, depends on how the database sorts
        // nulls.
        return results.isEmpty() ? null : results.get(0);
    }
}
