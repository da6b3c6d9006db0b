/*
 * Checks the indexation services: how index values are published and closed, how formulas are
 * built and computed from a contract item's reference price version, how batches of price
 * indexation lines change status, and how a factor produces a new price version. Each helper
 * persists in its own transaction through tx, so entities changed afterwards are the same
 * instances the services update and the tests assert on. fixture builds one full data set per code
 * prefix, so tests never share codes. Refusals are checked through the ValidationException
 * message.
 */
package org.cyberix.service.rating.indexation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.cyberix.admin.exception.RatingException;
import org.cyberix.admin.exception.ValidationException;
import org.cyberix.host.Host;
import org.cyberix.model.DatePeriod;
import org.cyberix.model.catalog.PricePlanMatrix;
import org.cyberix.model.catalog.PricePlanMatrixLine;
import org.cyberix.model.catalog.PricePlanMatrixVersion;
import org.cyberix.model.catalog.RoundingModeEnum;
import org.cyberix.model.catalog.TradingPricePlanVersion;
import org.cyberix.model.cpq.contract.Contract;
import org.cyberix.model.cpq.contract.ContractItem;
import org.cyberix.model.cpq.contract.ReferencePriceEnum;
import org.cyberix.model.cpq.enums.PriceVersionTypeEnum;
import org.cyberix.model.cpq.enums.VersionStatusEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.rating.indexation.*;
import org.cyberix.model.shared.DateUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class IndexationTest {

    /**
     * Services are fetched when the instance is built; with JUnit's default lifecycle that happens
     * once per test method.
     */
    private final IndexationValueService values = Host.get(IndexationValueService.class);
    private final IndexationFormulaService formulas = Host.get(IndexationFormulaService.class);
    private final IndexationBatchService batches = Host.get(IndexationBatchService.class);
    private final PriceIndexationService lines = Host.get(PriceIndexationService.class);

    /** Two published indexes, a formula 0.5 A + 0.3 B + 0.2 over them, an INITIAL contract item on two price versions. */
    record Fixture(Indexation a, Indexation b, IndexationFormula formula, ContractItem item, PricePlanMatrixVersion v1, PricePlanMatrixVersion v2) {
    }

    /**
     * Midnight of the given day in the system default zone, so it matches the dates the services
     * store and compare.
     */
    static Date d(int y, int m, int day) {
        return Date.from(LocalDate.of(y, m, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Each call opens and commits its own transaction and returns the callable's result.
     */
    static <T> T tx(Callable<T> call) {
        return Host.inTransaction(call);
    }

    /**
     * Fails unless the call throws ValidationException, then returns its message for exact or
     * partial matching.
     */
    static String refusal(Executable call) {
        return assertThrows(ValidationException.class, call).getMessage();
    }

    /**
     * compareTo ignores scale, so "1.125" matches 1.1250; BigDecimal.equals would not.
     */
    static void same(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    static Indexation indexation(String code, IndexationStatusEnum status) {
        Indexation i = new Indexation();
        i.setCode(code);
        i.setStatus(status);
        return tx(() -> persist(i));
    }

    static IndexationValue value(Indexation i, String v, Date from, Date to, IndexationValueStatusEnum status) {
        IndexationValue value = new IndexationValue();
        value.setIndexation(i);
        // A null value creates a value-less draft, which publish is expected to refuse.
        value.setValue(v == null ? null : new BigDecimal(v));
        value.setValidity(new DatePeriod(from, to));
        value.setStatus(status);
        return tx(() -> persist(value));
    }

    static <T> T persist(T entity) {
        Host.em().persist(entity);
        return entity;
    }

    /** A formula not yet stored over indexations and factors given in turn. */
    static IndexationFormula formula(String code, Object... components) {
        IndexationFormula f = new IndexationFormula();
        f.setCode(code);
        // Reads arguments in pairs of an indexation and a factor string, so an odd count would
        // index past the end of the array.
        for (int i = 0; i < components.length; i += 2) {
            IndexationFormulaComponent c = new IndexationFormulaComponent();
            c.setIndexation((Indexation) components[i]);
            c.setFactor(new BigDecimal((String) components[i + 1]));
            f.getComponents().add(c);
        }
        return f;
    }

    static ContractItem item(String code, Contract contract, PricePlanMatrix ppm, IndexationFormula f) {
        ContractItem item = new ContractItem();
        item.setCode(code);
        item.setContract(contract);
        item.setPricePlan(ppm);
        item.setFormula(f);
        return tx(() -> persist(item));
    }

    /**
     * Index A is 100 in the first year, then 110 open-ended; B is 200, then 250. The formula 0.5 A
     * + 0.3 B is rounded HALF_EVEN to 4 places, and the expected invariant is 1 − 0.8 = 0.2.
     */
    Fixture fixture(String p) {
        Indexation a = indexation(p + "A", IndexationStatusEnum.PUBLISHED);
        Indexation b = indexation(p + "B", IndexationStatusEnum.PUBLISHED);
        value(a, "100", d(2023, 1, 1), d(2024, 1, 1), IndexationValueStatusEnum.PUBLISHED);
        value(a, "110", d(2024, 1, 1), null, IndexationValueStatusEnum.PUBLISHED);
        value(b, "200", d(2023, 1, 1), d(2024, 1, 1), IndexationValueStatusEnum.PUBLISHED);
        value(b, "250", d(2024, 1, 1), null, IndexationValueStatusEnum.PUBLISHED);
        IndexationFormula f = formula(p + "F", a, "0.5", b, "0.3");
        f.setRoundingMode(RoundingModeEnum.HALF_EVEN);
        f.setRoundingPrecision(4);
        tx(() -> {
            // Creating the formula is expected to move both published indexes to IN_USE.
            formulas.create(f);
            return null;
        });
        Contract contract = new Contract();
        contract.setCode(p + "C");
        contract.setReferencePrice(ReferencePriceEnum.INITIAL);
        PricePlanMatrix ppm = new PricePlanMatrix();
        ppm.setCode(p + "PPM");
        tx(() -> {
            persist(ppm);
            return persist(contract);
        });
        // v1 covers the first year at price 10. It has one matrix line at 20 and one trading price
        // 12 with rate 1.2, so a factor of 1.125 is expected to give 11.25, 22.5, 13.5 and 1.35.
        PricePlanMatrixVersion v1 = version(ppm, d(2023, 1, 1), d(2024, 1, 1), "10");
        PricePlanMatrixLine line = new PricePlanMatrixLine();
        line.setPricePlanMatrixVersion(v1);
        line.setValue(new BigDecimal("20"));
        v1.getLines().add(line);
        TradingPricePlanVersion trading = new TradingPricePlanVersion();
        trading.setPricePlanMatrixVersion(v1);
        trading.setTradingPrice(new BigDecimal("12"));
        trading.setRate(new BigDecimal("1.2"));
        v1.getTradingPricePlanVersions().add(trading);
        tx(() -> persist(v1));
        // v2 starts where v1 ends, is open-ended and has price 11.
        PricePlanMatrixVersion v2 = tx(() -> persist(version(ppm, d(2024, 1, 1), null, "11")));
        // The contract item is stored last, once the formula, contract and price plan exist.
        return new Fixture(a, b, f, item(p + "CI", contract, ppm, f), v1, v2);
    }

    static PricePlanMatrixVersion version(PricePlanMatrix ppm, Date from, Date to, String price) {
        PricePlanMatrixVersion v = new PricePlanMatrixVersion();
        v.setPricePlanMatrix(ppm);
        v.setValidity(new DatePeriod(from, to));
        v.setStatus(VersionStatusEnum.PUBLISHED);
        v.setPrice(new BigDecimal(price));
        return v;
    }

    @Test
    void indexValuesPublishWithoutOverlapCloseAndAreFoundAtADate() {
        Indexation idx = indexation("IDXV-I", IndexationStatusEnum.DRAFT);
        // The two drafts overlap at first, so once v1 is published, publishing v2 is refused.
        IndexationValue v1 = value(idx, "100", d(2024, 1, 1), d(2025, 1, 1), IndexationValueStatusEnum.DRAFT);
        IndexationValue v2 = value(idx, "110", d(2024, 6, 1), null, IndexationValueStatusEnum.DRAFT);
        // Publishing the first value also moves the indexation from DRAFT to PUBLISHED.
        tx(() -> values.publish(v1, null));
        assertEquals(IndexationValueStatusEnum.PUBLISHED, v1.getStatus());
        assertEquals(IndexationStatusEnum.PUBLISHED, idx.getStatus());
        assertTrue(refusal(() -> values.publish(v2, null)).contains("overlaps with indexation value " + v1.getId()));
        // Starting v2 on v1's end date removes the overlap. Validity is half-open: v1 still
        // answers on the day before its end date, and v2 answers from that date.
        v2.getValidity().setFrom(d(2025, 1, 1));
        // An explicit publication date is kept as given.
        tx(() -> values.publish(v2, d(2025, 1, 2)));
        assertEquals(d(2025, 1, 2), v2.getPublicationDate());
        assertEquals(v1, values.findValueAtDate(idx, d(2024, 12, 31), false));
        assertEquals(v2, values.findValueAtDate(idx, d(2025, 1, 1), false));
        // Before the first value starts there is no value, and the result is null.
        assertNull(values.findValueAtDate(idx, d(2023, 12, 31), false));
        IndexationValue draft = value(idx, null, d(2023, 1, 1), d(2024, 1, 1), IndexationValueStatusEnum.DRAFT);
        // The last argument true lets drafts be found as well.
        assertEquals(draft, values.findValueAtDate(idx, d(2023, 6, 1), true));
        assertTrue(refusal(() -> values.publish(draft, null)).endsWith("has no value and cannot be published."));

        // a formula uses the index: its published values are closed only by force, and not deleted
        tx(() -> {
            // A formula over the index is expected to move it to IN_USE, which then guards closing
            // and deletion.
            formulas.create(formula("IDXV-F", idx, "0.4"));
            return null;
        });
        assertEquals(IndexationStatusEnum.IN_USE, idx.getStatus());
        assertTrue(refusal(() -> values.close(v1, false)).contains("used by formulas [] cannot be closed"));
        assertTrue(refusal(() -> values.remove(v1)).contains("used by formulas [IDXV-F] cannot be deleted"));
        // A forced close is allowed. Afterwards the closed value is no longer found at dates
        // inside its period.
        tx(() -> values.close(v1, true));
        assertNull(values.findValueAtDate(idx, d(2024, 6, 1), false));
        // CLOSED cannot go back to PUBLISHED.
        assertEquals("Invalid status transition from CLOSED to PUBLISHED for indexation value ID " + v1.getId(), refusal(() -> values.publish(v1, null)));
        tx(() -> {
            values.remove(draft);
            return null;
        });
        assertNull(values.findById(draft.getId()));
        // a value with no bounds is valid at all dates
        IndexationValue always = value(idx, "105", null, null, IndexationValueStatusEnum.DRAFT);
        assertTrue(refusal(() -> values.publish(always, null)).contains("overlaps with indexation value " + v2.getId()));
    }

    @Test
    void formulaRulesAndItsFactorFromTheContractItemsReferenceVersion() {
        Fixture x = fixture("IDXF-");
        IndexationFormula f = x.formula();
        same("0.2", f.getInvariant());
        assertEquals(IndexationStatusEnum.IN_USE, x.a().getStatus());
        assertEquals(List.of("IDXF-F"), formulas.findFormulaCodesByIndexation(x.b()));
        Indexation draft = indexation("IDXF-D", IndexationStatusEnum.DRAFT);
        assertEquals("Only enabled indexations in statuses PUBLISHED and IN_USE can be used in formula 'IDXF-X'. Indexation 'IDXF-D' has status DRAFT",
                refusal(() -> formulas.create(formula("IDXF-X", draft, "0.5"))));
        // Factors summing to 1.2 are refused, and the message reports the sum.
        assertTrue(refusal(() -> formulas.create(formula("IDXF-Y", x.a(), "0.7", x.b(), "0.5"))).endsWith("Current sum: 1.2"));
        tx(() -> formulas.publish(f));
        assertEquals("Formula 'IDXF-F' is already published", refusal(() -> formulas.publish(f)));

        // INITIAL: from the first version's start, 0.5 x 110/100 + 0.3 x 250/200 + 0.2
        IndexationFormulaService.ComputeResult r = formulas.computeFormulaFromContractItem(x.item(), d(2024, 6, 1), false);
        // Each index ratio is its value at the target date over its value at the reference date:
        // 0.5×1.1 + 0.3×1.25 + 0.2 = 1.125, shown at scale 4 as 1.1250.
        assertEquals(new BigDecimal("1.1250"), r.getValue());
        assertEquals(x.v1(), r.getReferencePriceVersion());
        assertEquals(d(2023, 1, 1), r.getReferenceDate());
        // With LAST, the reference is v2's start, where both indexes already have their current
        // values: 0.5 + 0.3 + 0.2 = 1.0000.
        x.item().getContract().setReferencePrice(ReferencePriceEnum.LAST);
        r = formulas.computeFormulaFromContractItem(x.item(), d(2024, 6, 1), false);
        assertEquals(new BigDecimal("1.0000"), r.getValue());
        assertEquals(x.v2(), r.getReferencePriceVersion());
        // A target date before any index value raises RatingException instead of a validation
        // refusal.
        assertTrue(assertThrows(RatingException.class, () -> formulas.computeFormulaFromContractItem(x.item(), d(2022, 6, 1), false)).getMessage()
                .contains("has no valid value at target date"));

        // invalid once one of its indexes is disabled, then restored IN_USE as a contract item uses it; closed only by force
        x.a().setDisabled(true);
        tx(() -> {
            // Takes effect only because A was disabled just before. Computing then refuses the
            // formula as INVALID.
            formulas.markFormulasAsInvalidForIndexation(x.a());
            return null;
        });
        assertEquals("Formula 'IDXF-F' is INVALID and cannot be computed", refusal(() -> formulas.computeFormulaFromContractItem(x.item(), d(2024, 6, 1), false)));
        x.a().setDisabled(false);
        tx(() -> formulas.restoreFromInvalid(f));
        assertEquals(IndexationFormulaStatusEnum.IN_USE, f.getStatus());
        // Closing IN_USE needs force; deletion is refused outright while in use.
        assertTrue(refusal(() -> formulas.close(f, false)).startsWith("Cannot close IN_USE formula 'IDXF-F' without force=true."));
        assertEquals("Formula 'IDXF-F' is in use and cannot be deleted.", refusal(() -> formulas.remove(f)));
        tx(() -> formulas.close(f, true));
        assertEquals(IndexationFormulaStatusEnum.CLOSED, f.getStatus());
        // A closed formula cannot be published again.
        assertEquals("Invalid status transition from CLOSED to PUBLISHED for formula 'IDXF-F'", refusal(() -> formulas.publish(f)));
    }

    @Test
    void batchOfTwoLinesComputesIsValidatedAndRuns() {
        Fixture x = fixture("IDXB-");
        // Stored already INVALID, so any line computed from it is expected to become INVALID.
        IndexationFormula invalidFormula = formula("IDXB-FI", x.a(), "1");
        invalidFormula.setStatus(IndexationFormulaStatusEnum.INVALID);
        tx(() -> {
            formulas.create(invalidFormula);
            return null;
        });
        IndexationBatch batch = new IndexationBatch();
        batch.setTargetIndexValueDate(d(2024, 6, 1));
        // Lines are attached before the batch is created, so create computes them in the same
        // transaction.
        PriceIndexation good = line(batch, x.item());
        PriceIndexation invalid = line(batch, item("IDXB-CI2", x.item().getContract(), x.item().getPricePlan(), invalidFormula));
        tx(() -> {
            batches.create(batch);
            return null;
        });
        assertTrue(batch.getDescription().startsWith("Created by admin on "));
        assertEquals(PriceIndexationStatusEnum.DRAFT, good.getStatus());
        // The applied factor starts out equal to the computed one, 1.125 as in the formula test.
        same("1.125", good.getComputedAdjustmentFactor());
        same("1.125", good.getAppliedAdjustmentFactor());
        assertEquals(x.v1(), good.getReferencePriceVersion());
        assertEquals(ReferencePriceEnum.INITIAL, good.getReferencePrice());
        // One invalid line makes the whole batch INVALID, and validation to SCHEDULED is refused.
        assertEquals(PriceIndexationStatusEnum.INVALID, invalid.getStatus());
        assertEquals("Invalid formula", invalid.getStatusMessage());
        assertEquals(IndexationBatchStatusEnum.INVALID, batch.getStatus());
        assertEquals("Contains invalid price indexation line", batch.getStatusMessage());
        assertEquals("Invalid status transition for indexation batch " + batch.getId() + " from INVALID to SCHEDULED", refusal(() -> batches.validateBatch(batch)));

        // a new target date recomputes the lines; an applied factor set by hand stays
        good.setAppliedAdjustmentFactor(new BigDecimal("1.05"));
        // In the first year, both ratios are 1, so the recomputed factor is 1 while the hand-set
        // 1.05 stays.
        batch.setTargetIndexValueDate(d(2023, 6, 1));
        tx(() -> batches.update(batch));
        same("1", good.getComputedAdjustmentFactor());
        same("1.05", good.getAppliedAdjustmentFactor());

        tx(() -> lines.cancelPriceIndexation(invalid, null));
        // After the invalid line is cancelled, the batch can return to DRAFT and then be
        // validated.
        tx(() -> batches.tryMoveBatchToDraft(batch));
        assertEquals(IndexationBatchStatusEnum.DRAFT, batch.getStatus());
        tx(() -> batches.validateBatch(batch));
        assertEquals(IndexationBatchStatusEnum.SCHEDULED, batch.getStatus());
        // Validation moves the live line to PENDING but leaves the cancelled line as it is.
        assertEquals(PriceIndexationStatusEnum.PENDING, good.getStatus());
        assertEquals(PriceIndexationStatusEnum.CANCELLED, invalid.getStatus());
        // Found either by a reference date (null ids) or by an explicit id list (null date).
        assertTrue(batches.findBatchesForProcessing(null, new Date()).contains(batch));
        assertEquals(List.of(batch), batches.findBatchesForProcessing(List.of(batch.getId()), null));
        tx(() -> batches.updateBatchStatus(batch.getId(), IndexationBatchStatusEnum.RUNNING, "running", new JobExecutionResultImpl()));
        assertEquals(IndexationBatchStatusEnum.RUNNING, batch.getStatus());
        // A RUNNING batch cannot be deleted.
        assertEquals("Cannot delete indexation batch " + batch.getId() + " with status RUNNING", refusal(() -> batches.remove(batch)));
    }

    static PriceIndexation line(IndexationBatch batch, ContractItem item) {
        PriceIndexation pi = new PriceIndexation();
        pi.setContractItem(item);
        pi.setIndexationBatch(batch);
        batch.getPriceIndexations().add(pi);
        return pi;
    }

    @Test
    void priceLineIsComputedAndAppliedToANewPriceVersion() {
        Fixture x = fixture("IDXP-");
        IndexationBatch batch = new IndexationBatch();
        batch.setTargetIndexValueDate(d(2024, 6, 1));
        tx(() -> {
            batches.create(batch);
            return null;
        });
        // A contract item without a formula makes the line INVALID, and the batch with it.
        PriceIndexation pi = line(batch, item("IDXP-CI0", x.item().getContract(), x.item().getPricePlan(), null));
        tx(() -> {
            lines.create(pi);
            return null;
        });
        assertEquals(PriceIndexationStatusEnum.INVALID, pi.getStatus());
        assertEquals(IndexationBatchStatusEnum.INVALID, batch.getStatus());
        pi.setContractItem(x.item());
        // After the item with a formula is set, update recomputes the line to DRAFT with 1.125 and
        // returns the batch to DRAFT.
        tx(() -> lines.update(pi));
        assertEquals(PriceIndexationStatusEnum.DRAFT, pi.getStatus());
        same("1.125", pi.getAppliedAdjustmentFactor());
        assertEquals(IndexationBatchStatusEnum.DRAFT, batch.getStatus());
        // DRAFT cannot jump straight to SUCCESS; lines must pass through PENDING first.
        assertEquals("Invalid status transition for price indexation " + pi.getId() + " from DRAFT to SUCCESS",
                refusal(() -> lines.validateStatusTransition(pi.getStatus(), PriceIndexationStatusEnum.SUCCESS, pi.getId())));
        tx(() -> {
            lines.moveLinesToPending(List.of(pi));
            return null;
        });
        // A PENDING line cannot be deleted.
        assertTrue(refusal(() -> lines.remove(pi)).startsWith("Cannot delete price indexation " + pi.getId() + " with status PENDING."));

        // With INITIAL, the source is v1. Its price, line, trading price and rate are each
        // multiplied by 1.125 into a new FIXED, published version valid from today with no end.
        tx(() -> lines.applyIndexationFactor(pi));
        Date today = DateUtils.truncateTime(new Date());
        PricePlanMatrixVersion nv = pi.getTargetPriceVersion();
        assertEquals(PriceIndexationStatusEnum.SUCCESS, pi.getStatus());
        assertEquals(x.v1(), pi.getSourcePriceVersion());
        assertEquals(new DatePeriod(today, null), nv.getValidity());
        assertEquals(VersionStatusEnum.PUBLISHED, nv.getStatus());
        assertEquals(PriceVersionTypeEnum.FIXED, nv.getPriceVersionType());
        same("11.25", nv.getPrice());
        same("22.5", nv.getLines().get(0).getValue());
        same("13.5", nv.getTradingPricePlanVersions().get(0).getTradingPrice());
        same("1.35", nv.getTradingPricePlanVersions().get(0).getRate());
        // The source version keeps its own values and end date. The open-ended v2 is instead ended
        // at today, where the new version begins.
        same("10", x.v1().getPrice());
        assertEquals(today, x.v2().getValidity().getTo());
        assertEquals(d(2024, 1, 1), x.v1().getValidity().getTo());
        // A line that reached SUCCESS can no longer be cancelled.
        assertEquals("Invalid status transition for price indexation " + pi.getId() + " from SUCCESS to CANCELLED", refusal(() -> lines.cancelPriceIndexation(pi, null)));
    }
}
