package org.cyberix.admin.job;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.cyberix.admin.async.SynchronizedIterator;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.crm.EntityReferenceWrapper;
import org.cyberix.model.ereporting.EreportingPeriod;
import org.cyberix.model.ereporting.EreportingPeriodHistory;
import org.cyberix.model.ereporting.EreportingPeriodStatusEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.JobLauncherEnum;
import org.cyberix.model.shared.DateUtils;
import org.cyberix.service.admin.impl.SellerService;
import org.cyberix.service.ereporting.EreportingGenerationService;
import org.cyberix.service.ereporting.EreportingSettingService;

/**
 * Bean for {@link EreportingFlux103GenerationJob}. Generates the flux 10.3 document of the seller of the job, or of every enabled
 * e-reporting seller, for the last period closed on the job's period date (today when it has none). Each seller is processed in its own
 * new transaction.
 */
@Stateless
public class EreportingFlux103GenerationJobBean extends IteratorBasedJobBean<Long> {

    private static final long serialVersionUID = 1L;

    @Inject
    private SellerService sellerService;

    @Inject
    private EreportingSettingService ereportingSettingService;

    @Inject
    private EreportingGenerationService ereportingGenerationService;

    @Override
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) {
        // Defaults to false when neither a parameter nor the custom field is set.
        boolean forced = (boolean) getParamOrCFValue(jobInstance, EreportingFlux103GenerationJob.CF_FORCED_REGENERATION, false);
        // May be null; the generation service then uses today.
        Date periodDate = (Date) getParamOrCFValue(jobInstance, EreportingFlux103GenerationJob.CF_PERIOD_DATE);
        EntityReferenceWrapper seller = (EntityReferenceWrapper) getParamOrCFValue(jobInstance, EreportingFlux103GenerationJob.CF_SELLER);
        // Parameters are read once here, so every seller in the run uses the same values.
        super.execute(
                jobExecutionResult,
                jobInstance,
                jer -> initJobAndGetDataToProcess(seller),
                (sellerId, jer) -> processOneSeller(sellerId, jer, forced, periodDate),
                null,
                null,
                null);
    }

    /**
     * Select the seller of the job, or every enabled seller when the job names none.
     *
     * @param sellerReference Seller of the job, may be null
     * @return Iterator over sellers to process
     */
    private Optional<Iterator<Long>> initJobAndGetDataToProcess(EntityReferenceWrapper sellerReference) {
        List<Long> sellerIds = new ArrayList<>();
        // A reference without a code counts as no seller, so every enabled seller is selected.
        if (sellerReference != null && !sellerReference.isEmpty()) {
            Seller seller = sellerService.findByCode(sellerReference.getCode());
            // An unknown seller code yields an empty list rather than falling back to all enabled
            // sellers.
            if (seller == null) {
                log.warn("Seller {} of the job not found; nothing to process", sellerReference.getCode());
            } else {
                sellerIds.add(seller.getId());
            }
        } else {
            ereportingSettingService.listEnabledSellers().forEach(seller -> sellerIds.add(seller.getId()));
        }
        log.debug("Selected {} sellers for flux 10.3 e-reporting generation", sellerIds.size());
        return Optional.of(new SynchronizedIterator<>(sellerIds));
    }

    /**
     * Generate the flux 10.3 document for one seller and report its outcome: a failed stage as an error, a refused or identical
     * re-generation of an already finalized period as a report line.
     */
    private void processOneSeller(Long sellerId, JobExecutionResultImpl jobExecutionResult, boolean forced, Date periodDate) {
        Seller seller = sellerService.findById(sellerId);
        // The seller can be removed between selection and processing.
        if (seller == null) {
            log.warn("Seller with ID={} not found; skipping", sellerId);
            return;
        }
        // Only GUI and API launches count as on demand; any other launcher passes false.
        boolean onDemand = jobExecutionResult.getJobLauncherEnum() == JobLauncherEnum.GUI || jobExecutionResult.getJobLauncherEnum() == JobLauncherEnum.API;
        EreportingPeriod outcome = ereportingGenerationService.generateFlux103(seller, forced, onDemand, periodDate);
        // A null outcome adds no error and no report line for this seller.
        if (outcome == null) {
            log.debug("Seller {} has no closed period for flux 10.3 or is excluded; skipped", seller.getCode());
            return;
        }
        // The period is written half-open: the start is included and the end is excluded.
        String prefix = "Seller " + seller.getCode() + ", period [" + DateUtils.formatAsDate(outcome.getPeriodStart()) + ", "
                + DateUtils.formatAsDate(outcome.getPeriodEnd()) + "): ";
        if (outcome.getStatus() == EreportingPeriodStatusEnum.ERROR) {
            // unRegisterSucces is called before the error is added, so this seller is reported
            // only as an error.
            jobExecutionResult.unRegisterSucces();
            jobExecutionResult.addErrorReport(prefix + "generation failed at "
                    + (outcome.getErrorStage() != null ? outcome.getErrorStage().name() : "unexpected error") + ": " + outcome.getErrorDiagnostics());
            return;
        }
        List<EreportingPeriodHistory> history = outcome.getPeriodHistories();
        // The last entry of the history list decides which report line is added. An empty history
        // gives null, which matches neither branch.
        String lastEvent = history.isEmpty() ? null : history.get(history.size() - 1).getStatus();
        // Status names are compared as strings, with the constant first, so a null lastEvent is
        // tolerated.
        if (EreportingPeriodStatusEnum.REFUSED.name().equals(lastEvent)) {
            jobExecutionResult.addReport(prefix + EreportingGenerationService.REFUSED_FINALIZED_MESSAGE);
        } else if (EreportingPeriodStatusEnum.REGEN_IDENTICAL.name().equals(lastEvent)) {
            jobExecutionResult.addReport(prefix + "Forced re-generation identical to the published file; published file kept.");
        }
    }
}
