package org.cyberix.admin.job;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.cyberix.admin.async.SynchronizedIterator;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.commons.utils.MethodCallingUtils;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.ereporting.EreportingPeriod;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.JobLauncherEnum;
import org.cyberix.model.shared.DateUtils;
import org.cyberix.service.admin.impl.SellerService;
import org.cyberix.service.ereporting.EreportingGenerationFailureException;
import org.cyberix.service.ereporting.EreportingGenerationService;
import org.cyberix.service.ereporting.EreportingSettingService;

/**
 * Bean for {@link EreportingFlux101GenerationJob}. Iterates all enabled e-reporting sellers and generates the flux 10.1 document for each
 * seller. Each seller is processed in its own new transaction so a failure for one seller does not undo the work of previous sellers.
 * <p>
 * In a routine run (neither forced nor launched on demand) a seller whose due period is already finalized is not selected for processing.
 */
@Stateless
public class EreportingFlux101GenerationJobBean extends IteratorBasedJobBean<Long> {

    private static final long serialVersionUID = 1L;

    @Inject
    private SellerService sellerService;

    @Inject
    private EreportingSettingService ereportingSettingService;

    @Inject
    private EreportingGenerationService ereportingGenerationService;

    @Inject
    private MethodCallingUtils methodCallingUtils;

    @Override
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) {
        // Read once per run and captured by both lambdas, so seller selection and per-seller
        // processing see the same flag. A missing value gives false.
        boolean forced = (boolean) getParamOrCFValue(jobInstance, EreportingFlux101GenerationJob.CF_FORCED_REGENERATION, false);
        super.execute(
                jobExecutionResult,
                jobInstance,
                jer -> initJobAndGetDataToProcess(jer, forced),
                (sellerId, jer) -> processOneSeller(sellerId, jer, forced),
                null,
                null,
                null);
    }

    /**
     * Select the sellers to process. A routine run (neither forced nor on-demand) excludes sellers whose due period is already finalized.
     *
     * @param jobExecutionResult Job execution result
     * @param forced             Whether the forced re-generation flag is set
     * @return Iterator over sellers to process
     */
    private Optional<Iterator<Long>> initJobAndGetDataToProcess(JobExecutionResultImpl jobExecutionResult, boolean forced) {
        boolean onDemand = isOnDemand(jobExecutionResult);
        log.info("Retrieving list of enabled sellers for flux 10.1 e-reporting generation (forced={}, onDemand={})", forced, onDemand);
        List<Seller> enabledSellers = ereportingSettingService.listEnabledSellers();
        log.debug("Found {} enabled sellers for e-reporting generation", enabledSellers.size());
        List<Long> sellerIds = new ArrayList<>();
        for (Seller seller : enabledSellers) {
            // routine runs skip sellers whose due period is already finalized; forced and on-demand runs reselect them
            if (!forced && !onDemand && ereportingGenerationService.isDuePeriodFinalized(seller, "F10_1")) {
                log.debug("Seller {} has an already-finalized due period for flux 10.1; excluded from the routine due-work selection", seller.getCode());
                continue;
            }
            sellerIds.add(seller.getId());
        }
        log.debug("Selected {} sellers out of {} for flux 10.1 e-reporting generation", sellerIds.size(), enabledSellers.size());
        // Only ids are kept; each seller is reloaded during processing, so a seller removed after
        // selection is skipped with a warning.
        return Optional.of(new SynchronizedIterator<>(sellerIds));
    }

    /**
     * The framework does not wrap each item in a transaction. processOneSeller opens its own, so a
     * seller failure can be caught and recorded after that transaction has ended.
     */
    @Override
    protected boolean isProcessItemInNewTx() {
        return false;
    }

    /**
     * Process a single seller in a new transaction and record failures and exclusion warnings in the job execution result.
     *
     * @param sellerId           Seller ID
     * @param jobExecutionResult Job execution result
     * @param forced             Whether the forced re-generation flag is set
     */
    private void processOneSeller(Long sellerId, JobExecutionResultImpl jobExecutionResult, boolean forced) {
        boolean onDemand = isOnDemand(jobExecutionResult);
        // Starts as the id so error reports still name the seller if it is never loaded. It is an
        // AtomicReference because the lambda below must write to it.
        AtomicReference<String> sellerCode = new AtomicReference<>(String.valueOf(sellerId));
        // Filled during generation but held outside the new transaction, so the exclusion warnings
        // are still reported when generation fails.
        List<String> exclusionFlags = new ArrayList<>();
        try {
            methodCallingUtils.callCallableInNewTx(() -> {
                generateForSeller(sellerId, jobExecutionResult, forced, onDemand, sellerCode, exclusionFlags);
                return null;
            });
        } catch (EreportingGenerationFailureException failure) {
            // persist the failure for this seller and report it as an error
            try {
                // A failure while recording is only logged, so the error report below is still
                // added.
                ereportingGenerationService.recordGenerationFailure(sellerId, failure);
            } catch (RuntimeException e) {
                log.error("Failed to record the flux 10.1 e-reporting generation failure for seller {}", failure.getSellerCode(), e);
            }
            // On both failure paths the success is unregistered and an error report is added, so a
            // failed seller is not also counted as successful.
            jobExecutionResult.unRegisterSucces();
            // The period is written as [start, end). A failure with no stage is reported as
            // "unexpected error".
            jobExecutionResult.addErrorReport("Seller " + failure.getSellerCode() + ", period ["
                    + DateUtils.formatAsDate(failure.getPeriodStart()) + ", " + DateUtils.formatAsDate(failure.getPeriodEnd()) + "): generation failed at "
                    + (failure.getStage() != null ? failure.getStage().name() : "unexpected error") + ": " + failure.getReason());
        } catch (BusinessException e) {
            log.error("Flux 10.1 e-reporting generation failed for seller {}: {}", sellerCode.get(), e.getMessage(), e);
            jobExecutionResult.unRegisterSucces();
            jobExecutionResult.addErrorReport("Seller " + sellerCode.get() + ": " + e.getMessage());
        } catch (RuntimeException e) {
            // Runtime exceptions not caught above propagate unchanged; checked exceptions from the
            // callable are wrapped in BusinessException.
            throw e;
        } catch (Exception e) {
            throw new BusinessException(e);
        } finally {
            // record one warning per accumulated exclusion reason for the seller, also when the generation failed
            for (String flag : exclusionFlags) {
                jobExecutionResult.addNbItemsProcessedWithWarning(1L);
                jobExecutionResult.addReport("Seller " + sellerCode.get() + ": " + flag);
            }
        }
    }

    /**
     * Generate the flux 10.1 document for one seller and report a refused or identical re-generation of an already finalized period.
     */
    private void generateForSeller(Long sellerId, JobExecutionResultImpl jobExecutionResult, boolean forced, boolean onDemand,
                                   AtomicReference<String> sellerCode, List<String> exclusionFlags) {
        // A seller removed since selection is skipped with a warning, not reported as an error.
        Seller seller = sellerService.findById(sellerId);
        if (seller == null) {
            log.warn("Seller with ID={} not found; skipping", sellerId);
            return;
        }
        sellerCode.set(seller.getCode());
        log.debug("Processing flux 10.1 e-reporting for seller: {} (forced={}, onDemand={})", seller.getCode(), forced, onDemand);
        // Both flags are evaluated before generation, so they reflect the period state the run
        // started from. They exclude each other: refusal needs an on-demand run without force,
        // while the identical case needs force, whatever the launcher. In a routine run both are
        // false.
        boolean refusalExpected = !forced && onDemand
                && ereportingGenerationService.isDuePeriodFinalized(seller, "F10_1");
        boolean identicalExpected = forced
                && ereportingGenerationService.isDuePeriodFinalized(seller, "F10_1");
        EreportingPeriod outcome = ereportingGenerationService.generateFlux101(seller, forced, onDemand, exclusionFlags);
        // Null means the seller has no closed period for flux 10.1 or is excluded; nothing is
        // reported for it here.
        if (outcome == null) {
            log.debug("Seller {} has no closed period for flux 10.1 or is excluded; skipped", seller.getCode());
            return;
        }
        // a missing outcome status is logged as a warning so it is visible
        log.info("Flux 10.1 e-reporting generation for seller {} completed with status: {}", seller.getCode(), outcome.getStatus());
        if (outcome.getStatus() == null) {
            log.warn("Flux 10.1 e-reporting period for seller {} has null status; outcome: {}", seller.getCode(), outcome);
        }
        // the period was already finalized: re-generation refused (on-demand run), or forced and identical (published file kept)
        if (refusalExpected) {
            jobExecutionResult.addReport("Seller " + seller.getCode() + ", period ["
                    + DateUtils.formatAsDate(outcome.getPeriodStart()) + ", " + DateUtils.formatAsDate(outcome.getPeriodEnd())
                    + "): Period is already finalized; re-generation refused and no file written.");
        }
        if (identicalExpected) {
            jobExecutionResult.addReport("Seller " + seller.getCode() + ", period ["
                    + DateUtils.formatAsDate(outcome.getPeriodStart()) + ", " + DateUtils.formatAsDate(outcome.getPeriodEnd())
                    + "): Forced re-generation identical to the published file; published file kept.");
        }
    }

    /**
     * Whether the job is launched on demand from the GUI or the API.
     *
     * @param jobExecutionResult Job execution result
     * @return True when the launcher is GUI or API
     */
    private boolean isOnDemand(JobExecutionResultImpl jobExecutionResult) {
        // Without a result there is no launcher, so the run counts as routine.
        if (jobExecutionResult == null) {
            return false;
        }
        JobLauncherEnum launcher = jobExecutionResult.getJobLauncherEnum();
        return launcher == JobLauncherEnum.GUI || launcher == JobLauncherEnum.API;
    }
}
