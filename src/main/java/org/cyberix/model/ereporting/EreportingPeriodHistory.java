package org.cyberix.model.ereporting;

import java.util.Date;

import jakarta.persistence.*;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

/**
 * One event of the life of an e-reporting period: the status or outcome, when, and who triggered it.
 */
@Entity
@Table(name = "ereporting_period_history")
@Getter
@Setter
public class EreportingPeriodHistory extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * This is the owning side of EreportingPeriod.periodHistories, so period_id is written from
     * this field and not from that list.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "period_id")
    private EreportingPeriod period;

    /** Name of an {@link EreportingPeriodStatusEnum}. */
    @Column(name = "status")
    private String status;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "event_date")
    private Date eventDate;

    @Column(name = "origin")
    private String origin;
}
