package org.cyberix.service.ereporting;

import jakarta.ejb.Stateless;
import jakarta.inject.Inject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.ereporting.EreportingCategoryCodeEnum;
import org.cyberix.service.ereporting.EreportingDocument.RateBucket;
import org.cyberix.service.ereporting.EreportingDocument.TransactionBucket;

/**
 * Aggregates the reportable lines of a period into an e-reporting document.
 */
@Stateless
public class EreportingAggregationService {

    @Inject
    private EreportingSettingService ereportingSettingService;

    /**
     * Sums the lines by category, VAT rate and debit option. A line with no VAT is not subject to VAT, the others are
     * services; the debit option is the seller's. Buckets come in category order, rates in ascending order.
     *
     * @return the document
     */
    public EreportingDocument aggregate(Seller seller, Date periodStart, Date periodEnd, String fluxCode, List<InvoiceLine> lines) {
        // The debit option is read once per call, so every rate bucket of the document carries the
        // same value.
        boolean debitOption = ereportingSettingService.resolveEffectiveSetting(seller).isDebitOption();
        EreportingDocument document = new EreportingDocument(fluxCode, seller.getCode(), periodStart, periodEnd);
        for (InvoiceLine line : lines) {
            // The rate is scaled to two places because the rate buckets are matched with
            // BigDecimal.equals, which also compares scale. For example, 20, 20.0 and 20.000 all
            // become 20.00 and share one bucket. A missing rate counts as 0.00.
            BigDecimal rate = (line.getTaxRate() == null ? BigDecimal.ZERO : line.getTaxRate()).setScale(2, RoundingMode.HALF_UP);
            // Every zero rate, including a missing one, goes to TNT1. Any other rate, negative
            // ones too, goes to TPS1.
            EreportingCategoryCodeEnum category = rate.signum() == 0 ? EreportingCategoryCodeEnum.TNT1 : EreportingCategoryCodeEnum.TPS1;
            TransactionBucket bucket = document.getBuckets().stream().filter(b -> b.getCategoryCode() == category).findFirst().orElseGet(() -> {
                TransactionBucket b = new TransactionBucket(category);
                document.getBuckets().add(b);
                return b;
            });
            RateBucket rateBucket = bucket.getRateBuckets().stream().filter(r -> r.getVatRate().equals(rate)).findFirst().orElseGet(() -> {
                RateBucket r = new RateBucket(rate, debitOption);
                bucket.getRateBuckets().add(r);
                return r;
            });
            rateBucket.add(line.getAmountWithoutTax(), line.getAmountTax());
        }
        // Sorting runs once, after all lines are placed. Categories follow the enum's declaration
        // order. Rates compare by numeric value, so 5.50 comes before 20.00. With no lines, the
        // document has no buckets.
        document.getBuckets().sort((a, b) -> a.getCategoryCode().compareTo(b.getCategoryCode()));
        document.getBuckets().forEach(b -> b.getRateBuckets().sort((x, y) -> x.getVatRate().compareTo(y.getVatRate())));
        return document;
    }
}
