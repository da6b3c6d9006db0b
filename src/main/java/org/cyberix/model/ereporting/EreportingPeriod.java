/*
 * Maps one ereporting_period row, unique per seller, flux code and period bounds, together with
 * its rate-total and history child rows. The link is owned by each child's period field. The two
 * add methods set that back-reference before appending, so a child saved by cascade from the
 * period gets its period_id. Rate totals dropped from the list are deleted as orphans, while
 * histories are only cascaded and stay in the table when removed from the list.
 */
package org.cyberix.model.ereporting;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jakarta.persistence.*;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.admin.Seller;

import lombok.Getter;
import lombok.Setter;

/**
 * The e-reporting record of one seller, flux and period [start, end): its status, the published file, the totals and
 * the history of the generations.
 */
@Entity
@Table(name = "ereporting_period", uniqueConstraints = @UniqueConstraint(columnNames = { "seller_id", "flux_code", "period_start", "period_end" }))
@Getter
@Setter
public class EreportingPeriod extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "seller_id", nullable = false)
    private Seller seller;

    @Column(name = "flux_code", nullable = false)
    private String fluxCode;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "period_start", nullable = false)
    private Date periodStart;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "period_end", nullable = false)
    private Date periodEnd;

    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private EreportingPeriodStatusEnum status;

    /** Code of the seller's VAT regime. */
    @Column(name = "regime")
    private String regime;

    @Enumerated(EnumType.STRING)
    @Column(name = "error_stage")
    private EreportingGenerationStageEnum errorStage;

    @Column(name = "error_diagnostics", columnDefinition = "text")
    private String errorDiagnostics;

    @Column(name = "generated_file_path")
    private String generatedFilePath;

    @Column(name = "transaction_count")
    private Integer transactionCount;

    // Loaded in id order; because of orphanRemoval, a total taken out of this list is deleted when
    // the period is flushed.
    @OneToMany(mappedBy = "period", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id")
    private List<EreportingPeriodRateTotal> rateTotals = new ArrayList<>();

    // Loaded in id order; CascadeType.ALL saves new histories with the period, but without
    // orphanRemoval a history removed here keeps its row.
    @OneToMany(mappedBy = "period", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<EreportingPeriodHistory> periodHistories = new ArrayList<>();

    // Use this rather than getRateTotals().add: the child's period field is the owning side, so
    // without setPeriod the total would be saved with a null period_id.
    public void addRateTotal(EreportingPeriodRateTotal rateTotal) {
        rateTotal.setPeriod(this);
        rateTotals.add(rateTotal);
    }

    public void addPeriodHistory(EreportingPeriodHistory history) {
        history.setPeriod(this);
        periodHistories.add(history);
    }
}
