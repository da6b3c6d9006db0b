package org.cyberix.service.rating.indexation;

import jakarta.ejb.Stateless;

import org.cyberix.admin.exception.ValidationException;
import org.cyberix.model.rating.indexation.Indexation;
import org.cyberix.model.rating.indexation.IndexationStatusEnum;
import org.cyberix.service.base.BusinessService;

/**
 * Service for managing Indexation entities (index series) and their status.
 */
@Stateless
public class IndexationService extends BusinessService<Indexation> {

    /**
     * Marks a DRAFT indexation as PUBLISHED, once one of its values is published.
     *
     * @param indexation the indexation
     * @return the updated indexation, or the indexation unchanged if it was not DRAFT
     */
    public Indexation markAsPublished(Indexation indexation) throws ValidationException {
        // Only a DRAFT indexation moves forward. A PUBLISHED or IN_USE indexation is returned as
        // passed and not saved, so calling this again changes nothing.
        if (indexation.getStatus() != IndexationStatusEnum.DRAFT) {
            return indexation;
        }
        indexation.setStatus(IndexationStatusEnum.PUBLISHED);
        return update(indexation);
    }

    /**
     * Marks a PUBLISHED indexation as IN_USE, once a formula uses it.
     *
     * @param indexation the indexation
     * @return the updated indexation, or the indexation unchanged if it was not PUBLISHED
     */
    public Indexation markAsInUse(Indexation indexation) throws ValidationException {
        // Only a PUBLISHED indexation becomes IN_USE, so a DRAFT indexation cannot jump straight
        // to IN_USE through this method.
        if (indexation.getStatus() != IndexationStatusEnum.PUBLISHED) {
            return indexation;
        }
        indexation.setStatus(IndexationStatusEnum.IN_USE);
        return update(indexation);
    }
}
