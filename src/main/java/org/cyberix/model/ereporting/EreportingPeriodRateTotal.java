/*
 * Child row of an EreportingPeriod, linked by period_id and saved through the period's rateTotals
 * cascade; add it with EreportingPeriod.addRateTotal so the link is set.
 */
package org.cyberix.model.ereporting;

import java.math.BigDecimal;

import jakarta.persistence.*;

import org.cyberix.model.AuditableEntity;

import lombok.Getter;
import lombok.Setter;

/**
 * Totals of an e-reporting period for one category, VAT rate and debit option.
 */
@Entity
@Table(name = "ereporting_period_rate_total")
@Getter
@Setter
public class EreportingPeriodRateTotal extends AuditableEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "period_id")
    private EreportingPeriod period;

    @Enumerated(EnumType.STRING)
    @Column(name = "category_code")
    private EreportingCategoryCodeEnum categoryCode;

    /**
     * Two decimals, the same scale at which EreportingAggregationService rounds a line's rate
     * before grouping, e.g. a rate of 20 is kept as 20.00.
     */
    @Column(name = "vat_rate", precision = 19, scale = 2)
    private BigDecimal vatRate;

    @Column(name = "ht_amount", precision = 23, scale = 12)
    private BigDecimal htAmount;

    @Column(name = "vat_amount", precision = 23, scale = 12)
    private BigDecimal vatAmount;

    @Column(name = "transaction_count")
    private int transactionCount;

    @Column(name = "debit_option")
    private boolean debitOption;
}
