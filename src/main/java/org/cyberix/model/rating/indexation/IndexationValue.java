/*
 * One dated value of an Indexation, starting as DRAFT, with its validity held in an embedded
 * DatePeriod whose columns live in this table.
 */
package org.cyberix.model.rating.indexation;

import java.math.BigDecimal;
import java.util.Date;

import jakarta.persistence.*;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.DatePeriod;

import lombok.Getter;
import lombok.Setter;

/**
 * A value of an index series over a validity period.
 */
@Entity
@Table(name = "rating_indexation_value")
@Getter
@Setter
public class IndexationValue extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "indexation_id")
    private Indexation indexation;

    /**
     * Up to 23 digits with 12 after the point, the same precision as the formula factors and
     * invariant.
     */
    @Column(name = "value", precision = 23, scale = 12)
    private BigDecimal value;

    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private IndexationValueStatusEnum status = IndexationValueStatusEnum.DRAFT;

    @Embedded
    private DatePeriod validity;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "publication_date")
    private Date publicationDate;
}
