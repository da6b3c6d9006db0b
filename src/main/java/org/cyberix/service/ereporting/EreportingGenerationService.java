package org.cyberix.service.ereporting;

import jakarta.ejb.Stateless;
import jakarta.inject.Inject;
import jakarta.persistence.EntityExistsException;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.exception.UnrolledbackBusinessException;
import org.cyberix.admin.exception.ValidationException;
import org.cyberix.commons.utils.MethodCallingUtils;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.ereporting.EreportingCategoryCodeEnum;
import org.cyberix.model.ereporting.EreportingGenerationStageEnum;
import org.cyberix.model.ereporting.EreportingPeriod;
import org.cyberix.model.ereporting.EreportingPeriodHistory;
import org.cyberix.model.ereporting.EreportingPeriodRateTotal;
import org.cyberix.model.ereporting.EreportingPeriodStatusEnum;
import org.cyberix.model.scripts.ScriptInstance;
import org.cyberix.security.CurrentUser;
import org.cyberix.security.CyberixUser;
import org.cyberix.service.admin.impl.SellerService;
import org.cyberix.service.script.ScriptInstanceService;
import org.cyberix.service.script.ereporting.EreportingGenerationScriptInterface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates generation of one period record for flux 10.3 (and 10.1): the pipeline stages (SELECTION →
 * AGGREGATION → MARSHALLING with XSD validation) each run in their own transaction, followed by file write,
 * finalization and GENERATED/AVAILABLE transitions.
 */
@Stateless
public class EreportingGenerationService {

    private static final Logger log = LoggerFactory.getLogger(EreportingGenerationService.class);

    /** E-reporting flux code implemented. */
    private static final String FLUX_CODE_103 = "F10_3";

    /** E-reporting flux 10.1, generated on the same pipeline. */
    private static final String FLUX_CODE_101 = "F10_1";

    // --- Origins: who triggered a recorded outcome -------------------------------

    /** Origin recorded for generation attempts triggered routinely by the recurring job. */
    public static final String ORIGIN_JOB = "job";

    /** Origin recorded for generation attempts triggered on demand by a person. */
    public static final String ORIGIN_ON_DEMAND = "on-demand";

    /** Suffix appended to the origin when a generation attempt was forced. */
    public static final String ORIGIN_FORCED_SUFFIX = "-forced";

    /** Message key of the XSD-violation failure. */
    private static final String XSD_VALIDATION_FAILED_KEY = "ereportingPeriod.generation.xsdValidationFailed";

    /**
     * Business refusal logged when a re-generation is requested on an already-finalized period without the
     * forced flag; the file is not written.
     */
    public static final String REFUSED_FINALIZED_MESSAGE
            = "Period is already finalized; re-generation refused and no file written.";

    /**
     * Business divergence raised when a forced re-generation would produce a file not identical to the
     * already-published one: the regeneration is rejected and the published file is kept untouched.
     */
    private static final String DIVERGED_MESSAGE
            = "Forced re-generation would diverge from the published file; rejected, published file kept.";

    // --- Run outcome messages ---------------------------------

    /**
     * Business outcome raised when a generation cannot start because another one is already running for
     * the same period (single-writer guard). The run is blocked.
     */
    private static final String CONCURRENT_BLOCKED_MESSAGE
            = "Another generation is already running for this period; this run is blocked.";

    /**
     * Per-run outcome message for a period put in {@code error}: names the failed stage and the diagnostics,
     * and confirms that no published file was produced.
     */
    private static final String GENERATION_FAILED_MESSAGE_TEMPLATE
            = "E-reporting generation failed at %s: %s. Period set to error; no file was published.";

    /** Message logged when generation is re-run for a period in error. */
    private static final String RECOVERY_RERUN_STARTED_MESSAGE
            = "Re-running e-reporting generation for the period in error.";

    /** Stage label used when a failure cannot be attributed to a specific stage. */
    private static final String UNEXPECTED_STAGE_LABEL = "unexpected error";

    @Inject
    private EreportingSettingService ereportingSettingService;

    @Inject
    private EreportingPeriodService ereportingPeriodService;

    @Inject
    private EreportingPeriodBoundsResolver periodBoundsResolver;

    @Inject
    private EreportingLineSelectionService lineSelectionService;

    @Inject
    private EreportingAggregationService aggregationService;

    @Inject
    private EreportingMarshallingService marshallingService;

    @Inject
    private EreportingFilePublishingService filePublishingService;

    @Inject
    private ScriptInstanceService scriptInstanceService;

    @Inject
    private EreportingPeriodHistoryService ereportingPeriodHistoryService;

    @Inject
    private MethodCallingUtils methodCallingUtils;

    @Inject
    private SellerService sellerService;

    @Inject
    @CurrentUser
    private CyberixUser currentUser;

    /**
     * Routine entry point for the recurring job: generates the last closed period for one seller, not forced,
     * with the job origin. An already-finalized period is not regenerated; the refusal is recorded.
     *
     * @param seller the seller to generate for
     * @return the period record, or {@code null} if the seller has no regime or the period is not yet closed
     *         (caller skips, no record created)
     * @throws BusinessException on generation failure
     */
    public EreportingPeriod generateFlux103(Seller seller) throws BusinessException {
        return generateFlux103(seller, false, false);
    }

    /**
     * Entry point with an explicit forced flag and origin. When {@code forced} is {@code true} and the period is
     * already finalized, the re-generation is attempted and compared to the published file. On-demand
     * invocations set {@code onDemand=true} so their outcomes are recorded with the on-demand origin.
     *
     * @param seller the seller to generate for
     * @param forced whether to attempt re-generation on an already-finalized period
     * @param onDemand whether the entrypoint is manual and should record the on-demand origin
     * @return the period record, or {@code null} if the seller has no regime or the period is not yet closed
     * @throws BusinessException on generation failure
     */
    public EreportingPeriod generateFlux103(Seller seller, boolean forced, boolean onDemand) throws BusinessException {
        return generateFlux103(seller, forced, onDemand, null);
    }

    /**
     * Entry point of the flux 10.3 job: as {@link #generateFlux103(Seller, boolean, boolean)}, for the last period
     * closed on a given date.
     *
     * @param periodDate the date the last closed period is resolved at; today when null
     */
    public EreportingPeriod generateFlux103(Seller seller, boolean forced, boolean onDemand, Date periodDate) throws BusinessException {
        String origin = onDemand ? ORIGIN_ON_DEMAND : ORIGIN_JOB;
        return generateFlux103Internal(seller, true, origin, forced, FLUX_CODE_103, periodDate == null ? new Date() : periodDate);
    }

    /**
     * Entry point of the flux 10.1 job: generates the last closed period of one seller, on the same pipeline as flux
     * 10.3. A seller with no VAT regime is excluded, and the reason added to {@code exclusionFlags}. A failed stage is
     * thrown, so that the caller's transaction rolls back; the caller records it with
     * {@link #recordGenerationFailure(Long, EreportingGenerationFailureException)}.
     *
     * @param exclusionFlags receives the reasons the seller was excluded
     * @return the period record, or {@code null} when the seller is excluded
     * @throws EreportingGenerationFailureException when a stage fails
     */
    public EreportingPeriod generateFlux101(Seller seller, boolean forced, boolean onDemand, List<String> exclusionFlags) throws BusinessException {
        if (seller != null && ereportingSettingService.resolveEffectiveSetting(seller).getVatRegime() == null) {
            exclusionFlags.add("no e-reporting VAT regime configured; excluded from the flux 10.1 generation");
            return null;
        }
        String origin = onDemand ? ORIGIN_ON_DEMAND : ORIGIN_JOB;
        EreportingPeriod period = generateFlux103Internal(seller, true, origin, forced, FLUX_CODE_101, new Date());
        if (period != null && period.getStatus() == EreportingPeriodStatusEnum.ERROR) {
            throw new EreportingGenerationFailureException(seller.getCode(), FLUX_CODE_101, period.getPeriodStart(), period.getPeriodEnd(),
                    period.getErrorStage(), period.getErrorDiagnostics(), forced ? origin + ORIGIN_FORCED_SUFFIX : origin);
        }
        return period;
    }

    /**
     * Records a failed generation on its period, in a new transaction: the period, made when the failed run's
     * transaction took it away, is set to ERROR with the stage and reason.
     *
     * @param sellerId the seller's id
     * @param failure the failure
     */
    public void recordGenerationFailure(Long sellerId, EreportingGenerationFailureException failure) {
        try {
            methodCallingUtils.callCallableInNewTx(() -> {
                Seller seller = sellerService.findById(sellerId);
                EreportingPeriod period = ereportingPeriodService.findByLookupForUpdate(seller, failure.getFluxCode(), failure.getPeriodStart(),
                        failure.getPeriodEnd());
                if (period == null) {
                    period = new EreportingPeriod();
                    period.setSeller(seller);
                    period.setFluxCode(failure.getFluxCode());
                    period.setPeriodStart(failure.getPeriodStart());
                    period.setPeriodEnd(failure.getPeriodEnd());
                    period.setRegime(ereportingSettingService.resolveEffectiveSetting(seller).getVatRegime().getCode());
                    ereportingPeriodService.createAndFlush(period);
                }
                transitionToError(period, failure.getStage(), failure.getReason(), failure.getOrigin());
                return null;
            });
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new BusinessException(e);
        }
    }

    /**
     * Checks whether the due period for one seller is already finalized, using the same period-resolution
     * logic as generation so the "due" decision for queue pre-filtering is consistent with generation.
     *
     * @param seller the seller to check
     * @return {@code true} when a finalized period exists for the seller's last closed period
     */
    public boolean isDuePeriodFinalized(Seller seller) {
        return isDuePeriodFinalized(seller, FLUX_CODE_103);
    }

    /**
     * As {@link #isDuePeriodFinalized(Seller)}, for a flux.
     *
     * @param fluxCode the flux code, e.g. "F10_1"
     */
    public boolean isDuePeriodFinalized(Seller seller, String fluxCode) {
        if (seller == null) {
            return false;
        }
        EffectiveEreportingSetting effective = ereportingSettingService.resolveEffectiveSetting(seller);
        if (effective.getVatRegime() == null) {
            return false;
        }
        Optional<PeriodBounds> boundsOpt = periodBoundsResolver
                .resolveLastClosedPeriod(effective.getVatRegime(), new Date());
        if (!boundsOpt.isPresent()) {
            return false;
        }
        PeriodBounds bounds = boundsOpt.get();
        boolean finalized = ereportingPeriodService.existsFinalizedPeriod(seller, fluxCode,
                bounds.getStart(), bounds.getEnd());
        if (finalized) {
            log.debug("Period [{}, {}) is already finalized for seller {}; excluded from routine due-work selection",
                    bounds.getStart(), bounds.getEnd(), seller.getCode());
        }
        return finalized;
    }

    /**
     * Manual-trigger entry point: synchronous generation of the last closed period for one specific seller
     * on demand.
     *
     * @param seller the seller to generate for
     * @return the period record, or {@code null} if the seller has no regime configured or the period is not
     *         yet closed
     * @throws BusinessException on generation failure
     */
    public EreportingPeriod generateForClosedPeriod(Seller seller) throws BusinessException {
        return generateForClosedPeriod(seller, false);
    }

    /**
     * Forced-aware manual-trigger entry point: synchronous generation for one seller on demand with an
     * explicit forced flag. When {@code forced} is {@code true} and the period is already finalized, the
     * re-generation is attempted and compared to the published file instead of refused.
     *
     * @param seller the seller to generate for
     * @param forced whether to attempt re-generation on an already-finalized period
     * @return the period record, the already-finalized period (refusal/identical), or
     *         {@code null} if the seller has no regime configured or the period is not yet closed
     * @throws BusinessException on generation failure (or rejected divergent re-generation)
     */
    public EreportingPeriod generateForClosedPeriod(Seller seller, boolean forced) throws BusinessException {
        return generateFlux103Internal(seller, false, ORIGIN_ON_DEMAND, forced, FLUX_CODE_103, new Date());
    }

    /**
     * Core implementation of period resolution, idempotency/finalization guards, pipeline orchestration,
     * outcome handling, and finalization.
     *
     * <p>
     * Honors the <strong>single-writer guard</strong>: guarded inserts and row locks ensure only one
     * generation runs per (seller, flux, period). If a concurrent insert is detected the
     * run is blocked with {@link #CONCURRENT_BLOCKED_MESSAGE}.
     *
     * <p>
     * Any pipeline failure (selection, aggregation, marshalling, XSD validation, file write) is caught,
     * the period is set to {@code ERROR} with the failed stage and diagnostics, and file publishing is skipped.
     *
     * @param seller              the seller to generate for
     * @param requireWindowClosed whether the caller is a routine run (true) or a manual run (false); only logged
     * @param origin              the recorded origin of this attempt, e.g. {@link #ORIGIN_JOB} or
     *                            {@link #ORIGIN_ON_DEMAND}; a forced attempt appends
     *                            {@link #ORIGIN_FORCED_SUFFIX}
     * @param forced              whether this attempt forces re-generation of an already-finalized period
     * @param fluxCode            the flux generated
     * @param referenceDate       the date the last closed period is resolved at
     * @return the generated, ERROR, or refused/blocked period record (or null if no regime or period not closed)
     * @throws BusinessException when the run is blocked by a concurrent generation or a forced re-generation
     *                           is rejected
     */
    private EreportingPeriod generateFlux103Internal(Seller seller, boolean requireWindowClosed, String origin,
            boolean forced, String fluxCode, Date referenceDate) throws BusinessException {
        if (seller == null) {
            log.warn("generateFlux103Internal called with null seller");
            return null;
        }

        // Forced attempts record their origin with the forced suffix, so the lifecycle history reads
        // e.g. "on-demand-forced" or "job-forced".
        String effectiveOrigin = forced ? origin + ORIGIN_FORCED_SUFFIX : origin;

        log.info("Starting flux {} generation for seller={}, requireWindowClosed={}, origin={}, forced={}",
                fluxCode, seller.getCode(), requireWindowClosed, effectiveOrigin, forced);

        // Step 1: Resolve e-reporting setting and regime.
        EffectiveEreportingSetting effective = ereportingSettingService.resolveEffectiveSetting(seller);
        if (effective.getVatRegime() == null) {
            log.debug("Seller {} has no e-reporting VAT regime configured; excluded from generation", seller.getCode());
            return null;
        }

        // Step 2: Resolve period bounds.
        Optional<PeriodBounds> boundsOpt = periodBoundsResolver.resolveLastClosedPeriod(effective.getVatRegime(), referenceDate);
        if (!boundsOpt.isPresent()) {
            log.debug("Period not yet closed for seller {}; no period record created", seller.getCode());
            return null;
        }

        PeriodBounds bounds = boundsOpt.get();
        Date periodStart = bounds.getStart();
        Date periodEnd = bounds.getEnd();

        // Step 3: Check for existing period record and take row lock for single-writer serialization.
        EreportingPeriod existing = ereportingPeriodService.findByLookupForUpdate(seller, fluxCode, periodStart, periodEnd);
        if (existing != null) {
            return handleExistingPeriod(existing, effective, seller, periodStart, periodEnd, forced, effectiveOrigin);
        }

        // Step 4: Create and persist a new period record in PENDING status.
        EreportingPeriod period = new EreportingPeriod();
        period.setSeller(seller);
        period.setFluxCode(fluxCode);
        period.setPeriodStart(periodStart);
        period.setPeriodEnd(periodEnd);
        period.setStatus(EreportingPeriodStatusEnum.PENDING);
        period.setRegime(effective.getVatRegime().getCode());

        // Persist and flush to enforce uniqueness constraint (detects concurrent insert as unique violation).
        try {
            ereportingPeriodService.createAndFlush(period);
        } catch (Exception e) {
            if (isUniqueConstraintViolation(e)) {
                log.warn("Concurrent generation detected for seller={}, period=[{}, {}); this run is blocked (single-writer)", seller.getCode(), periodStart, periodEnd);
                throw new BusinessException(CONCURRENT_BLOCKED_MESSAGE);
            }
            throw e;
        }

        addHistoryRecord(period, EreportingPeriodStatusEnum.PENDING, effectiveOrigin);
        log.debug("Created PENDING period for seller={}, period=[{}, {}), regime={}", seller.getCode(), periodStart, periodEnd, period.getRegime());

        // Step 5–11: Run the generation pipeline.
        // Any failure (StageFailure or RuntimeException) transitions the period to ERROR with the
        // failed stage and diagnostics, and is not rethrown.
        return runPipelineWithErrorHandling(period, effective, seller, periodStart, periodEnd, effectiveOrigin);
    }

    /**
     * Runs the generation pipeline inside a flat try/catch. Any failure transitions the period to ERROR
     * with the failed stage and diagnostics.
     *
     * @param period     the period record to transition
     * @param effective  the effective e-reporting setting
     * @param seller     the selling entity
     * @param periodStart the period start date
     * @param periodEnd  the period end date
     * @param origin     the origin of this generation attempt
     * @return the period record (in ERROR status if the pipeline failed)
     */
    private EreportingPeriod runPipelineWithErrorHandling(EreportingPeriod period, EffectiveEreportingSetting effective,
                                                          Seller seller, Date periodStart, Date periodEnd, String origin) {
        // Both catches leave the period in ERROR and return it rather than throw, so the caller
        // always gets the record back. The only exceptions that escape generation come from the
        // guards before this point: a blocked concurrent insert or a rejected forced
        // re-generation.
        try {
            return runGenerationPipeline(period, effective, seller, periodStart, periodEnd, origin);
        } catch (StageFailure failure) {
            log.error(String.format(GENERATION_FAILED_MESSAGE_TEMPLATE, getStageLabel(failure.getStage()), failure.getReason()));
            // The stage carried by StageFailure is the one runStageInNewTransaction settled on.
            // That is XSD_VALIDATION whenever the cause chain holds the XSD key, even if the
            // MARSHALLING stage raised it.
            transitionToError(period, failure.getStage(), failure.getReason(), origin);
            return period;
        } catch (RuntimeException e) {
            String reason = extractReason(e);
            log.error(String.format(GENERATION_FAILED_MESSAGE_TEMPLATE, UNEXPECTED_STAGE_LABEL, reason), e);
            transitionToError(period, null, reason, origin);
            return period;
        }
    }

    /**
     * Runs the core generation pipeline: select, aggregate, marshal+validate, write to temp, transition
     * to GENERATED, finalize publish, transition to AVAILABLE.
     *
     * <p>
     * Stage failures are wrapped in {@link StageFailure} with the failed stage; the caller
     * transitions the period to ERROR. A leftover temp file is discarded on failure.
     *
     * @param period     the period record to update
     * @param effective  the effective e-reporting setting
     * @param seller     the selling entity
     * @param periodStart the period start date
     * @param periodEnd  the period end date
     * @param origin     the origin of this generation attempt
     * @return the period record (in AVAILABLE status on success)
     * @throws StageFailure if any pipeline stage fails
     */
    private EreportingPeriod runGenerationPipeline(EreportingPeriod period, EffectiveEreportingSetting effective,
                                                   Seller seller, Date periodStart, Date periodEnd, String origin) throws StageFailure {
        // This is non-null only between writeToTemp and a successful finalizePublish. The catch
        // block below uses it to decide whether a temp file must be discarded.
        String tempFilePath = null;
        try {
            // Step 5: Run SELECTION stage in its isolated transaction.
            List<InvoiceLine> lines = runStageInNewTransaction(EreportingGenerationStageEnum.SELECTION,
                () -> {
                    List<InvoiceLine> selected = lineSelectionService.selectReportableLines(seller, periodStart, periodEnd);
                    log.debug("Selected {} reportable lines for seller={}, period=[{}, {})", selected.size(), seller.getCode(), periodStart, periodEnd);
                    return selected;
                });

            // Step 6: Run AGGREGATION stage.
            EreportingDocument document = runStageInNewTransaction(EreportingGenerationStageEnum.AGGREGATION,
                    () -> aggregationService.aggregate(seller, periodStart, periodEnd, period.getFluxCode(), lines));

            // Step 7: Run MARSHALLING + XSD_VALIDATION stage.
            // If a generation channel script is configured, invoke it instead of the built-in marshaller.
            // The script output is treated as opaque bytes; if it fails, the period is set to ERROR.
            byte[] fileBytes = runStageInNewTransaction(EreportingGenerationStageEnum.MARSHALLING,
                () -> {
                    if (effective.getGenerationScript() != null) {
                        byte[] scriptBytes = invokeGenerationScript(effective.getGenerationScript(), document, seller, periodStart, periodEnd);
                        // An empty array is treated the same as null. A zero-length file is never
                        // written, and the period goes to ERROR under the MARSHALLING stage, or
                        // XSD_VALIDATION if the key matches.
                        if (scriptBytes == null || scriptBytes.length == 0) {
                            throw new ValidationException("The configured generation script failed to produce a valid output; period set to error.",
                                    "ereportingPeriod.generation.scriptFailed");
                        }
                        return scriptBytes;
                    } else {
                        // The schema version is pinned by the VAT regime. The same document can
                        // therefore be marshalled against a different schema if the regime changes
                        // between runs.
                        return marshallingService.marshalAndValidate(document, effective.getVatRegime().getPinnedSchemaVersion());
                    }
                });

            // Step 8: Write file to a temp path in the file-write stage.
            String fileName = filePublishingService.resolveFileName(effective.getFileNameEL(), seller, period.getFluxCode(), periodStart, periodEnd);
            String outputPath = ereportingSettingService.expandOutputPath(effective.getOutputPath());
            tempFilePath = runStageInNewTransaction(EreportingGenerationStageEnum.FILE_WRITE,
                    () -> filePublishingService.writeToTemp(fileBytes, outputPath, fileName));

            // Step 9: Transition period to GENERATED.
            period.setStatus(EreportingPeriodStatusEnum.GENERATED);
            int totalCount = 0;
            Map<String, PeriodTotalAccumulator> periodTotalsMap = new HashMap<>();

            // Add rate totals accumulated from all document buckets.
            for (var txBucket : document.getBuckets()) {
                for (var rateBucket : txBucket.getRateBuckets()) {
                    // The period count is the sum over every rate bucket. For example, buckets of
                    // 3, 5 and 2 transactions give a transactionCount of 10.
                    totalCount += rateBucket.getTransactionCount();

                    // Accumulate per (category, rate, debit_option).
                    String key = txBucket.getCategoryCode().name() + "|" + rateBucket.getVatRate().toString() + "|" + rateBucket.isDebitOption();
                    PeriodTotalAccumulator acc = periodTotalsMap.computeIfAbsent(key,
                            k -> new PeriodTotalAccumulator(txBucket.getCategoryCode(), rateBucket.getVatRate(), rateBucket.isDebitOption()));
                    // BigDecimal.add throws NullPointerException if a bucket supplies a null
                    // amount. That failure lands in the unstaged RuntimeException path.
                    acc.add(rateBucket.getAmountHT(), rateBucket.getAmountVAT(), rateBucket.getTransactionCount());
                }
            }

            period.setTransactionCount(totalCount);

            // Materialize accumulated totals into the period record.
            for (var acc : periodTotalsMap.values()) {
                EreportingPeriodRateTotal rateTotal = new EreportingPeriodRateTotal();
                rateTotal.updateAudit(currentUser);
                rateTotal.setCategoryCode(acc.categoryCode);
                rateTotal.setVatRate(acc.vatRate);
                rateTotal.setHtAmount(acc.htAmount);
                rateTotal.setVatAmount(acc.vatAmount);
                rateTotal.setTransactionCount(acc.count);
                rateTotal.setDebitOption(acc.debitOption);
                period.addRateTotal(rateTotal);
            }

            // This update persists the GENERATED status together with the totals before
            // finalizePublish runs. If publishing fails, the ERROR transition overwrites the
            // status but leaves these totals on the row until a reset clears them.
            ereportingPeriodService.update(period);
            addHistoryRecord(period, EreportingPeriodStatusEnum.GENERATED, origin);
            log.debug("Transitioned period to GENERATED for seller={}, period=[{}, {}), transactionCount={}",
                    seller.getCode(), periodStart, periodEnd, totalCount);

            // Step 10: Finalize publish in the file-write stage.
            final String finalTempFilePath = tempFilePath;
            final String generatedFilePath = runStageInNewTransaction(EreportingGenerationStageEnum.FILE_WRITE,
                () -> filePublishingService.finalizePublish(finalTempFilePath, outputPath, fileName));
            // Clearing the path after finalizePublish succeeds stops a later failure from
            // discarding a file that has already been published.
            tempFilePath = null; // Cleared on success

            // Step 11: Transition period to AVAILABLE.
            period.setStatus(EreportingPeriodStatusEnum.AVAILABLE);
            // The stored path is the one finalizePublish returned. Forced re-generation later
            // reads the published file back from this path.
            period.setGeneratedFilePath(generatedFilePath);
            ereportingPeriodService.update(period);
            addHistoryRecord(period, EreportingPeriodStatusEnum.AVAILABLE, origin);
            log.info("Successfully generated flux {} for seller={}, period=[{}, {}), file={}",
                    period.getFluxCode(), seller.getCode(), periodStart, periodEnd, generatedFilePath);

            return period;
        } catch (StageFailure | RuntimeException failure) {
            // Discard leftover temp file on any stage failure.
            if (tempFilePath != null) {
                filePublishingService.discardTemp(tempFilePath);
            }
            throw failure;
        }
    }

    /**
     * Returns the human-readable label for a generation stage. Surfaced in the per-run outcome message.
     *
     * @param stage the stage to label
     * @return a human-readable label
     */
    private String getStageLabel(EreportingGenerationStageEnum stage) {
        if (stage == null) {
            return UNEXPECTED_STAGE_LABEL;
        }
        switch (stage) {
            case SELECTION:
                return "population selection";
            case AGGREGATION:
                return "aggregation";
            case MARSHALLING:
                return "marshalling";
            case XSD_VALIDATION:
                return "XSD validation";
            case FILE_WRITE:
                return "file write";
            default:
                // This is a fallback for enum constants not listed above; it reports the raw
                // constant name.
                return stage.name();
        }
    }

    /**
     * Extracts the failure reason from an exception, preferring the message when available.
     *
     * @param e the exception
     * @return a human-readable reason string
     */
    private String extractReason(Exception e) {
        String reason = e.getMessage();
        // A message made only of blanks counts as missing, so the diagnostics always hold some
        // text, at minimum the exception's simple class name.
        if (reason == null || reason.trim().isEmpty()) {
            reason = e.getClass().getSimpleName();
        }
        return reason;
    }

    /**
     * Whether the failure is an XSD violation. Detected through the exception cause chain on the
     * XSD-violation message key.
     *
     * @param e the failure exception
     * @return true when the failure is an XSD-violation stop
     */
    private boolean isXsdValidationFailure(Exception e) {
        // The whole cause chain is walked because the ValidationException may arrive wrapped by
        // the new-transaction call. Only the message key is compared, not the message text.
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof ValidationException
                    && XSD_VALIDATION_FAILED_KEY.equals(((ValidationException) cause).getMessageKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs one stage callable in a new transaction. Wraps failures in a
     * {@link StageFailure} with the correct stage.
     *
     * @param stage the generation stage
     * @param stageCallable the stage callable
     * @param <T> the return type
     * @return the result of the stage callable
     * @throws StageFailure if the stage fails
     */
    private <T> T runStageInNewTransaction(EreportingGenerationStageEnum stage, Callable<T> stageCallable) throws StageFailure {
        try {
            // Each stage runs in its own transaction. Work a stage committed stays committed even
            // if a later stage fails.
            return methodCallingUtils.callCallableInNewTx(stageCallable);
        } catch (Exception e) {
            // An XSD violation is recorded as the XSD_VALIDATION stage, whichever stage raised it.
            EreportingGenerationStageEnum effectiveStage = isXsdValidationFailure(e)
                    ? EreportingGenerationStageEnum.XSD_VALIDATION
                    : stage;
            throw new StageFailure(effectiveStage, extractReason(e));
        }
    }

    /**
     * Invokes the configured generation channel script instance. The script output is treated as opaque bytes.
     * If the script cannot be loaded, throws a {@link ValidationException}.
     *
     * @param scriptInstance the generation channel script
     * @param document       the aggregated document
     * @param seller         the selling entity
     * @param periodStart    the period start date
     * @param periodEnd      the period end date
     * @return the opaque script output bytes
     * @throws BusinessException if script loading or invocation fails
     */
    private byte[] invokeGenerationScript(ScriptInstance scriptInstance, EreportingDocument document, 
                                           Seller seller, Date periodStart, Date periodEnd) throws BusinessException {
        log.debug("Invoking generation script: {}", scriptInstance.getCode());

        // Build context with the document and metadata.
        Map<String, Object> context = new HashMap<>();
        // These context keys, ERE_DOCUMENT, SELLER, PERIOD_START and PERIOD_END, are the names a
        // generation script reads. Renaming any of them changes what scripts receive.
        context.put("ERE_DOCUMENT", document);
        context.put("SELLER", seller);
        context.put("PERIOD_START", periodStart);
        context.put("PERIOD_END", periodEnd);

        // Get the script interface and invoke its generate method.
        EreportingGenerationScriptInterface scriptInterface = (EreportingGenerationScriptInterface) scriptInstanceService.getScriptInstance(scriptInstance.getCode());
        if (scriptInterface == null) {
            throw new ValidationException("Script instance '" + scriptInstance.getCode() + "' could not be loaded",
                    "ereportingPeriod.generation.scriptFailed");
        }

        // Invoke the script method.
        return scriptInterface.generate(context);
    }

    /**
     * Transitions the period to ERROR status with the failed stage and diagnostics, updating the record
     * and recording the history. No file is published; any temp file is discarded by the caller.
     *
     * @param period the period record to transition to ERROR
     * @param errorStage the stage that failed
     * @param diagnostics the human-readable failure detail
     * @param origin the origin of this generation attempt
     */
    private void transitionToError(EreportingPeriod period, EreportingGenerationStageEnum errorStage, String diagnostics, String origin) {
        // The error stage may be null, which is stored as-is for failures not tied to a stage.
        period.setStatus(EreportingPeriodStatusEnum.ERROR);
        period.setErrorStage(errorStage);
        period.setErrorDiagnostics(diagnostics);
        // The update runs in the caller's transaction and not inside a stage transaction, so the
        // ERROR row is kept even though the stage's own transaction was rolled back.
        ereportingPeriodService.update(period);
        addHistoryRecord(period, EreportingPeriodStatusEnum.ERROR, origin);
        log.debug("Transitioned period to ERROR for seller={}, period=[{}, {}), stage={}, diagnostics={}",
                period.getSeller().getCode(), period.getPeriodStart(), period.getPeriodEnd(), errorStage, diagnostics);
    }

    /**
     * Handles the case where a period record already exists.
     *
     * <p>
     * Idempotency and finalization guards:
     * <ul>
     *   <li>If {@code available} without the forced flag, refuse re-generation and write no
     *       file (lifecycle outcome {@code refused}).</li>
     *   <li>If {@code available} with the forced flag, attempt re-generation and compare it to the
     *       published file (lifecycle outcome {@code regen-identical} / {@code diverged}).</li>
     *   <li>If {@code pending} or {@code generated}, a generation is in progress: this run is
     *       blocked (lifecycle outcome {@code blocked}), observing the single-writer guard.</li>
     *   <li>If {@code error}, reset the period and re-run the pipeline.</li>
     *   <li>Otherwise, return the period as-is.</li>
     * </ul>
     *
     * @param existing the existing period record
     * @param effective the effective e-reporting setting
     * @param seller the selling entity
     * @param periodStart the period start date
     * @param periodEnd the period end date
     * @param forced whether this attempt forces re-generation of a finalized period
     * @param origin the origin of this generation attempt
     * @return the period record (either refused/identical/blocked, or re-run)
     * @throws BusinessException if a forced re-generation is rejected
     */
    private EreportingPeriod handleExistingPeriod(EreportingPeriod existing, EffectiveEreportingSetting effective,
                                                   Seller seller, Date periodStart, Date periodEnd, boolean forced,
                                                   String origin) throws BusinessException {
        // The status was read under the row lock taken by findByLookupForUpdate. Two runs
        // therefore cannot both see ERROR and re-run the pipeline.
        EreportingPeriodStatusEnum status = existing.getStatus();

        // A finalized (available) period is never silently regenerated. Without the forced flag the
        // generation is refused, the refusal is recorded and no file is written.
        if (status == EreportingPeriodStatusEnum.AVAILABLE) {
            if (!forced) {
                log.info("Re-generation refused for finalized period seller={}, period=[{}, {}): {}",
                        seller.getCode(), periodStart, periodEnd, REFUSED_FINALIZED_MESSAGE);
                // A refusal adds a history entry but does not change the period's status. The
                // period stays AVAILABLE.
                recordOutcome(existing, EreportingPeriodStatusEnum.REFUSED, origin);
                return existing;
            }
            return handleForcedRegeneration(existing, effective, seller, periodStart, periodEnd, origin);
        }

        // In-progress/pending period → block this run (single-writer guard).
        if (status == EreportingPeriodStatusEnum.PENDING || status == EreportingPeriodStatusEnum.GENERATED) {
            log.warn("Generation already in progress for seller={}, period=[{}, {}), status={}; this run is blocked (single-writer)",
                    seller.getCode(), periodStart, periodEnd, status);
            // BLOCKED is recorded only in the history. Here the blocked run returns the existing
            // record, whereas a concurrent insert instead throws BusinessException.
            recordOutcome(existing, EreportingPeriodStatusEnum.BLOCKED, origin);
            return existing;
        }

        // Period in error state → retry the run.
        if (status == EreportingPeriodStatusEnum.ERROR) {
            log.info("{} seller={}, period=[{}, {})",
                    RECOVERY_RERUN_STARTED_MESSAGE, seller.getCode(), periodStart, periodEnd);
            // The reset must be persisted before the pipeline runs. A re-run that fails early then
            // overwrites a clean PENDING row, and no diagnostics or totals from the previous run
            // are left behind.
            resetForRerun(existing, origin);
            return runPipelineWithErrorHandling(existing, effective, seller, periodStart, periodEnd, origin);
        }

        // Other statuses (defensive fallback).
        log.debug("Existing period for seller={}, period=[{}, {}) has status={}; returning as-is",
                seller.getCode(), periodStart, periodEnd, status);
        return existing;
    }

    /**
     * Resets an existing {@code error} period to a clean {@code pending} state and records
     * the attempt origin before the pipeline runs again. Clears the error diagnostics and stage,
     * the generated file path, the transaction count and the rate totals.
     *
     * <p>
     * The reset is persisted so a failed re-run leaves a clean {@code error} row, not a stale pending one.
     *
     * @param period the period record to reset
     * @param origin the origin of this re-run attempt
     */
    private void resetForRerun(EreportingPeriod period, String origin) {
        period.setStatus(EreportingPeriodStatusEnum.PENDING);
        period.setErrorDiagnostics(null);
        period.setErrorStage(null);
        period.setGeneratedFilePath(null);
        period.setTransactionCount(null);
        // The rate totals are cleared in place on the collection held by the period. The new run
        // adds fresh totals to that same collection.
        period.getRateTotals().clear();
        ereportingPeriodService.update(period);
        addHistoryRecord(period, EreportingPeriodStatusEnum.PENDING, origin);
        log.debug("Reset period in ERROR to a clean PENDING state for seller={}, period=[{}, {})",
                period.getSeller().getCode(), period.getPeriodStart(), period.getPeriodEnd());
    }

    /**
     * Handles a forced re-generation on an already-finalized period.
     *
     * <p>
     * The new file is produced through the same steps and compared to the already-published file.
     * Outcomes:
     * <ul>
     *   <li>regenerated file canonically identical to the published one → no file written,
     *       lifecycle outcome {@code regen-identical};</li>
     *   <li>regenerated file divergent from the published one, or published file unreadable →
     *       regeneration rejected, published file kept untouched, lifecycle outcome {@code diverged};</li>
     *   <li>regenerated file cannot be produced → regeneration rejected without a recorded outcome.</li>
     * </ul>
     * The published file is never overwritten here.
     *
     * @param existing the already-published period record
     * @param effective the effective e-reporting setting
     * @param seller the selling entity
     * @param periodStart the period start date
     * @param periodEnd the period end date
     * @param origin the origin of this generation attempt
     * @return the already-published period record with a recorded regen outcome
     * @throws BusinessException if the regenerated file diverges (or cannot be produced/compared)
     */
    private EreportingPeriod handleForcedRegeneration(EreportingPeriod existing, EffectiveEreportingSetting effective,
                                                      Seller seller, Date periodStart, Date periodEnd,
                                                      String origin) throws BusinessException {
        log.info("Forced re-generation requested for finalized period seller={}, period=[{}, {})",
                seller.getCode(), periodStart, periodEnd);

        // Produce the candidate re-generated bytes. A business failure to produce
        // (selection, aggregation, marshalling/XSD) rejects the re-generation.
        byte[] candidateBytes;
        // Unlike the normal pipeline, these steps run in the caller's transaction and not in
        // per-stage transactions. No stage is recorded, and the period status never changes here.
        try {
            List<InvoiceLine> lines = lineSelectionService.selectReportableLines(seller, periodStart, periodEnd);
            EreportingDocument document = aggregationService.aggregate(seller, periodStart, periodEnd, existing.getFluxCode(), lines);
            if (effective.getGenerationScript() != null) {
                candidateBytes = invokeGenerationScript(effective.getGenerationScript(), document, seller, periodStart, periodEnd);
                if (candidateBytes == null || candidateBytes.length == 0) {
                    throw new ValidationException("The configured generation script failed to produce a valid output; period set to error.",
                            "ereportingPeriod.generation.scriptFailed");
                }
            } else {
                candidateBytes = marshallingService.marshalAndValidate(document, effective.getVatRegime().getPinnedSchemaVersion());
            }
        } catch (BusinessException e) {
            log.warn("Forced re-generation could not reproduce the file for seller={}, period=[{}, {}); rejected: {}",
                    seller.getCode(), periodStart, periodEnd, e.getMessage());
            // Failing to reproduce the file is reported with the same divergence message but
            // without recording REGEN_DIVERGED. UnrolledbackBusinessException is thrown in every
            // rejection.
            throw new UnrolledbackBusinessException(DIVERGED_MESSAGE);
        }

        // Read the published bytes. A failure to read them is treated as a divergence, not an identity.
        byte[] publishedBytes;
        try {
            publishedBytes = filePublishingService.readPublished(existing.getGeneratedFilePath());
        } catch (BusinessException e) {
            log.warn("Forced re-generation could not read the published file for seller={}, period=[{}, {}); rejected: {}",
                    seller.getCode(), periodStart, periodEnd, e.getMessage());
            // An unreadable published file is recorded as REGEN_DIVERGED. Missing bytes are never
            // taken as a match.
            recordOutcome(existing, EreportingPeriodStatusEnum.REGEN_DIVERGED, origin);
            throw new UnrolledbackBusinessException(DIVERGED_MESSAGE);
        }

        // The comparison uses canonical identity, not a byte-for-byte match, so a candidate that
        // differs only in ways canonicalization removes counts as identical.
        if (marshallingService.isCanonicallyIdentical(candidateBytes, publishedBytes)) {
            // Canonically identical: never overwrite. Record the result; the published file stays untouched.
            log.info("Forced re-generation reproduced an identical file for seller={}, period=[{}, {}); no file written",
                    seller.getCode(), periodStart, periodEnd);
            recordOutcome(existing, EreportingPeriodStatusEnum.REGEN_IDENTICAL, origin);
            return existing;
        }

        // Divergent content: regeneration rejected, published file kept untouched.
        log.warn("Forced re-generation would diverge from the published file for seller={}, period=[{}, {}); rejected",
                seller.getCode(), periodStart, periodEnd);
        recordOutcome(existing, EreportingPeriodStatusEnum.REGEN_DIVERGED, origin);
        throw new UnrolledbackBusinessException(DIVERGED_MESSAGE);
    }

    /**
     * Records a generation outcome in the period history and persists the period. Used for
     * outcomes that write no file (refused, blocked, regen outcomes).
     *
     * @param period the period record to update
     * @param outcome the recorded generation outcome
     * @param origin the origin of this generation attempt
     */
    private void recordOutcome(EreportingPeriod period, EreportingPeriodStatusEnum outcome, String origin) {
        addHistoryRecord(period, outcome, origin);
        // The period is updated after the history entry is attached, so the new entry is persisted
        // along with the period.
        ereportingPeriodService.update(period);
    }

    /**
     * Detects a unique-constraint violation from the persistence layer. Walks the cause chain to check
     * for `EntityExistsException`, Hibernate's `ConstraintViolationException` or
     * `SQLIntegrityConstraintViolationException`.
     *
     * @param e the exception to examine
     * @return true if it is a unique-constraint violation, false otherwise
     */
    private boolean isUniqueConstraintViolation(Exception e) {
        Throwable t = e;
        while (t != null) {
            // Classes are matched by name so the code needs no compile-time dependency on
            // Hibernate. Any ConstraintViolationException counts, not only unique-key violations,
            // so any constraint failure on insert is reported as a concurrent block.
            if (t instanceof EntityExistsException
                    || t.getClass().getName().equals("org.hibernate.exception.ConstraintViolationException")
                    || t.getClass().getName().equals("java.sql.SQLIntegrityConstraintViolationException")) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }

    /**
     * Adds a history record to the period for auditing the generation outcome. Sets the status, timestamp
     * and attempt origin, persists the record and attaches it to the period.
     *
     * @param period the period to add the record to
     * @param status the new status being recorded
     * @param origin the attempt origin (`job`, `on-demand`, or `*-forced`)
     */
    private void addHistoryRecord(EreportingPeriod period, EreportingPeriodStatusEnum status, String origin) {
        EreportingPeriodHistory history = new EreportingPeriodHistory();
        // The history stores the enum name, so renaming a status constant changes how new history
        // rows are stored.
        history.setStatus(status.name());
        history.setEventDate(new Date());
        history.setOrigin(origin);
        // The history row is created before it is attached to the period; the caller's update then
        // persists the association.
        ereportingPeriodHistoryService.create(history);
        period.addPeriodHistory(history);
    }

    /**
     * Internal accumulator for rate totals during period record materialization. Accumulates transactions by
     * (categoryCode, vat_rate, debit_option) granularity.
     */
    private static class PeriodTotalAccumulator {
        final EreportingCategoryCodeEnum categoryCode;
        final BigDecimal vatRate;
        final boolean debitOption;
        /**
         * Totals start at zero, so a key seen only once still produces exact sums.
         */
        BigDecimal htAmount = BigDecimal.ZERO;
        BigDecimal vatAmount = BigDecimal.ZERO;
        int count = 0;

        PeriodTotalAccumulator(EreportingCategoryCodeEnum categoryCode, BigDecimal vatRate, boolean debitOption) {
            this.categoryCode = categoryCode;
            this.vatRate = vatRate;
            this.debitOption = debitOption;
        }

        void add(BigDecimal ht, BigDecimal vat, int cnt) {
            this.htAmount = this.htAmount.add(ht);
            this.vatAmount = this.vatAmount.add(vat);
            this.count += cnt;
        }
    }

    /**
     * A typed stage failure: carries the stage so the `ERROR` transition records it, along with the
     * failure reason.
     */
    private static class StageFailure extends Exception {

        private final EreportingGenerationStageEnum stage;

        private final String reason;

        StageFailure(EreportingGenerationStageEnum stage, String reason) {
            // The reason is also passed as the exception message, so getMessage and getReason
            // return the same text.
            super(reason);
            this.stage = stage;
            this.reason = reason;
        }

        EreportingGenerationStageEnum getStage() {
            return stage;
        }

        String getReason() {
            return reason;
        }
    }
}
