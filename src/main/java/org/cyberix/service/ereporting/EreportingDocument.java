package org.cyberix.service.ereporting;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.cyberix.model.ereporting.EreportingCategoryCodeEnum;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The aggregated e-reporting document of one seller, flux and period: one bucket per category, holding one rate
 * bucket per VAT rate and debit option.
 */
@Getter
@RequiredArgsConstructor
public class EreportingDocument {

    private final String fluxCode;

    private final String sellerCode;

    private final Date periodStart;

    private final Date periodEnd;

    /**
     * This list is mutable and exposed through the getter. The aggregation service fills and sorts
     * it in place.
     */
    private final List<TransactionBucket> buckets = new ArrayList<>();

    /**
     * The transactions of one category.
     */
    @Getter
    @RequiredArgsConstructor
    public static class TransactionBucket {

        private final EreportingCategoryCodeEnum categoryCode;

        private final List<RateBucket> rateBuckets = new ArrayList<>();
    }

    /**
     * The totals of one VAT rate and debit option; each line is a transaction.
     */
    @Getter
    @RequiredArgsConstructor
    public static class RateBucket {

        /**
         * The rate keeps the scale it was given. Rate buckets are matched with equals, which also
         * compares scale.
         */
        private final BigDecimal vatRate;

        private final boolean debitOption;

        private BigDecimal amountHT = BigDecimal.ZERO;

        private BigDecimal amountVAT = BigDecimal.ZERO;

        private int transactionCount;

        /**
         * Each call counts one transaction, even when both amounts are null. A null amount adds
         * zero. For example, add(100, 20) followed by add(null, null) gives HT 100, VAT 20 and a
         * count of 2.
         */
        public void add(BigDecimal ht, BigDecimal vat) {
            transactionCount++;
            amountHT = amountHT.add(ht == null ? BigDecimal.ZERO : ht);
            amountVAT = amountVAT.add(vat == null ? BigDecimal.ZERO : vat);
        }
    }
}
