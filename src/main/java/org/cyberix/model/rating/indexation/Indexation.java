/*
 * Index series entity on rating_indexation; a new instance starts in DRAFT, and a separate
 * disabled flag is kept alongside its status.
 */
package org.cyberix.model.rating.indexation;

import jakarta.persistence.*;

import org.cyberix.model.BusinessEntity;

import lombok.Getter;
import lombok.Setter;

/**
 * An index series; its values are IndexationValue rows.
 */
@Entity
@Table(name = "rating_indexation")
@Getter
@Setter
public class Indexation extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "disabled")
    private boolean disabled;

    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private IndexationStatusEnum status = IndexationStatusEnum.DRAFT;
}
