/*
 * Line entity of an IndexationBatch, reached from the batch's priceIndexations list, which
 * cascades to it. It starts in DRAFT and keeps a status message of at most 2000 characters. It
 * records both the computed and the applied adjustment factor. It links to three
 * PricePlanMatrixVersion rows: the reference, the source and the target, plus a separate source
 * end date.
 */
package org.cyberix.model.rating.indexation;

import java.math.BigDecimal;
import java.util.Date;

import jakarta.persistence.*;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.catalog.PricePlanMatrixVersion;
import org.cyberix.model.cpq.contract.ContractItem;
import org.cyberix.model.cpq.contract.ReferencePriceEnum;

import lombok.Getter;
import lombok.Setter;

/**
 * A line of an indexation batch: the adjustment factor of a contract item's price, and the price versions it was
 * computed from and applied to.
 */
@Entity
@Table(name = "rating_price_indexation")
@Getter
@Setter
public class PriceIndexation extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "contract_item_id")
    private ContractItem contractItem;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "indexation_batch_id")
    private IndexationBatch indexationBatch;

    /**
     * Kept apart from the applied factor below so that the two can differ; both hold 12 decimals.
     */
    @Column(name = "computed_adjustment_factor", precision = 23, scale = 12)
    private BigDecimal computedAdjustmentFactor;

    @Column(name = "applied_adjustment_factor", precision = 23, scale = 12)
    private BigDecimal appliedAdjustmentFactor;

    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private PriceIndexationStatusEnum status = PriceIndexationStatusEnum.DRAFT;

    @Column(name = "status_message", length = 2000)
    private String statusMessage;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "reference_date")
    private Date referenceDate;

    @Enumerated(EnumType.STRING)
    @Column(name = "reference_price")
    private ReferencePriceEnum referencePrice;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "reference_price_version_id")
    private PricePlanMatrixVersion referencePriceVersion;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "source_price_version_id")
    private PricePlanMatrixVersion sourcePriceVersion;

    /**
     * Stored on this line as its own date rather than read through the source version link.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "source_price_version_end_date")
    private Date sourcePriceVersionEndDate;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "target_price_version_id")
    private PricePlanMatrixVersion targetPriceVersion;
}
