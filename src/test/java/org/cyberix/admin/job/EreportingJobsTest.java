/*
 * Runs the flux 10.3 and 10.1 e-reporting generation jobs and the accounting-period closing job
 * against data built here. seller stores a seller, its e-reporting setting and three invoices
 * dated early last month, each with a 20% and a 5.5% line. run sets the job instance's custom
 * fields from name and value pairs, and period and history reload what the job wrote. The
 * generation tests run a job several times to see publication, refusal, a forced identical
 * re-generation and a failed file write recorded on the period.
 */
package org.cyberix.admin.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.cyberix.host.Host;
import org.cyberix.model.accounting.AccountingPeriod;
import org.cyberix.model.accounting.AccountingPeriodStatusEnum;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.ereporting.EreportingGenerationStageEnum;
import org.cyberix.model.ereporting.EreportingPeriod;
import org.cyberix.model.ereporting.EreportingPeriodStatusEnum;
import org.cyberix.model.ereporting.EreportingSetting;
import org.cyberix.model.ereporting.EreportingVatRegimeEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.job.Job;
import org.junit.jupiter.api.Test;

class EreportingJobsTest {

    /**
     * Output root for generated files and for the unwritable path made by badOutputPath.
     */
    private static final File OUT = new File("target/ereporting-test");

    private static Date day(LocalDate d) {
        // Midnight at the start of the day in the system zone, the form in which period starts are
        // compared.
        return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** A seller with its setting (no regime when null), and lines at 20% and 5.5% in last month (closed). */
    private static Seller seller(String code, boolean enabled, EreportingVatRegimeEnum regime, String outputPath) {
        return Host.inTransaction(() -> {
            Seller seller = new Seller();
            seller.setCode(code);
            Host.em().persist(seller);
            EreportingSetting setting = new EreportingSetting();
            setting.setSeller(seller);
            setting.setEnabled(enabled);
            setting.setVatRegime(regime);
            setting.setOutputPath(outputPath);
            Host.em().persist(setting);
            for (int i = 0; i < 3; i++) {
                Invoice invoice = new Invoice();
                invoice.setSeller(seller);
                // The third invoice has no number; the expected totals leave it out, counting two
                // invoices of two lines each.
                invoice.setInvoiceNumber(i == 2 ? null : code + "-" + i);
                // Days 5, 6 and 7 of last month, inside the month the generated period covers.
                invoice.setInvoiceDate(day(LocalDate.now().minusMonths(1).withDayOfMonth(5 + i)));
                Host.em().persist(invoice);
                line(invoice, "100", "20");
                line(invoice, "10", "5.5");
            }
            return seller;
        });
    }

    private static void line(Invoice invoice, String ht, String rate) {
        InvoiceLine line = new InvoiceLine();
        line.setInvoice(invoice);
        line.setAmountWithoutTax(new BigDecimal(ht));
        line.setTaxRate(new BigDecimal(rate));
        // Tax is amount times rate over 100, done by moving the point: 100 at 20 gives 2000, then
        // 20.00; 10 at 5.5 gives 55.0, then 0.550.
        line.setAmountTax(new BigDecimal(ht).multiply(new BigDecimal(rate)).movePointLeft(2));
        Host.em().persist(line);
    }

    private static JobExecutionResultImpl run(Class<? extends Job> job, String cf, Object... values) {
        JobInstance instance = new JobInstance();
        // values alternates field names and values, and each name gets the cf prefix, so
        // ('seller', s) sets cf + 'seller'; an odd count makes values[i + 1] throw.
        for (int i = 0; i < values.length; i += 2) {
            instance.setCfValue(cf + values[i], values[i + 1]);
        }
        return Host.get(job).execute(instance);
    }

    private static EreportingPeriod period(Seller seller, String flux) {
        // Clears the persistence context so the query returns the state the job stored, not
        // entities cached earlier in the test.
        Host.em().clear();
        // getSingleResult expects exactly one period per seller and flux code and throws
        // otherwise.
        return Host.em().createQuery("select p from EreportingPeriod p where p.seller.id = :s and p.fluxCode = :f", EreportingPeriod.class)
                .setParameter("s", seller.getId()).setParameter("f", flux).getSingleResult();
    }

    private static List<String> history(EreportingPeriod period) {
        // Statuses in the order the period's history list holds them.
        return period.getPeriodHistories().stream().map(h -> h.getStatus()).toList();
    }

    private static String badOutputPath() throws Exception {
        OUT.mkdirs();
        File file = new File(OUT, "not-a-folder");
        // A regular file sits where a folder is expected, so the returned path under it cannot be
        // created and writing fails at the FILE_WRITE stage.
        Files.writeString(file.toPath(), "x");
        return new File(file, "out").getAbsolutePath();
    }

    @Test
    void flux103JobPublishesRefusesKeepsIdenticalAndRecordsErrors() throws Exception {
        String cf = "JobInstance_EreportingFlux103GenerationJob_";
        // The setting is disabled, yet the flux 10.3 job is given this seller and the period date
        // directly and still generates.
        Seller seller = seller("ER103-S", false, EreportingVatRegimeEnum.MONTHLY, new File(OUT, "103").getAbsolutePath());
        JobExecutionResultImpl first = run(EreportingFlux103GenerationJob.class, cf, "seller", seller, "periodDate", new Date());
        assertEquals(1, first.getNbItemsCorrectlyProcessed());
        EreportingPeriod period = period(seller, "F10_3");
        assertEquals(EreportingPeriodStatusEnum.AVAILABLE, period.getStatus());
        // The period begins on the first day of last month.
        assertEquals(day(LocalDate.now().withDayOfMonth(1).minusMonths(1)), period.getPeriodStart());
        assertEquals(4, period.getTransactionCount());
        assertEquals(List.of(new BigDecimal("5.50"), new BigDecimal("20.00")),
                period.getRateTotals().stream().map(t -> t.getVatRate()).sorted().toList());
        String xml = Files.readString(new File(period.getGeneratedFilePath()).toPath());
        // Rate 20: two invoices with one 100 line each give HT 200.00 and VAT 40.00 over two
        // transactions.
        assertTrue(xml.contains("vatRate=\"20.00\" debitOption=\"false\" transactionCount=\"2\" amountHT=\"200.00\" amountVAT=\"40.00\""), xml);

        // A second plain run finds the period already published and is refused.
        JobExecutionResultImpl second = run(EreportingFlux103GenerationJob.class, cf, "seller", seller);
        assertTrue(second.getReport().endsWith("re-generation refused and no file written."), second.getReport());
        JobExecutionResultImpl forced = run(EreportingFlux103GenerationJob.class, cf, "seller", seller, "forcedRegeneration", true);
        assertTrue(forced.getReport().endsWith("identical to the published file; published file kept."), forced.getReport());
        // Every run appended to the same period's history: the first three statuses come from the
        // first run, then one each from the refused run and the forced run.
        assertEquals(List.of("PENDING", "GENERATED", "AVAILABLE", "REFUSED", "REGEN_IDENTICAL"), history(period(seller, "F10_3")));

        Seller failing = seller("ER103-F", false, EreportingVatRegimeEnum.MONTHLY, badOutputPath());
        JobExecutionResultImpl failed = run(EreportingFlux103GenerationJob.class, cf, "seller", failing);
        assertEquals(0, failed.getNbItemsCorrectlyProcessed());
        assertTrue(failed.getErrorReport().contains("generation failed at FILE_WRITE"), failed.getErrorReport());
        EreportingPeriod error = period(failing, "F10_3");
        assertEquals(EreportingPeriodStatusEnum.ERROR, error.getStatus());
        assertEquals(EreportingGenerationStageEnum.FILE_WRITE, error.getErrorStage());
        // A failed write leaves no generated file path on the period.
        assertNull(error.getGeneratedFilePath());
    }

    @Test
    void flux101JobPublishesRefusesKeepsIdenticalRecordsFailuresAndWarnsOnExclusions() throws Exception {
        String cf = "JobInstance_EreportingFlux101GenerationJob_";
        Seller seller = seller("ER101-S", true, EreportingVatRegimeEnum.MONTHLY, new File(OUT, "101").getAbsolutePath());
        Seller failing = seller("ER101-F", true, EreportingVatRegimeEnum.MONTHLY, badOutputPath());
        seller("ER101-X", true, null, null);
        // No seller is passed, so the job works over the sellers itself and meets the success,
        // failure and unconfigured cases in one run.
        JobExecutionResultImpl first = run(EreportingFlux101GenerationJob.class, cf);
        assertEquals(4, period(seller, "F10_1").getTransactionCount());
        assertEquals(EreportingPeriodStatusEnum.AVAILABLE, period(seller, "F10_1").getStatus());
        assertEquals(2, first.getNbItemsCorrectlyProcessed());
        assertEquals(1, first.getNbItemsProcessedWithWarning());
        // ER101-X has no VAT regime, so it yields a warning in the report rather than an error.
        assertTrue(first.getReport().contains("Seller ER101-X: no e-reporting VAT regime configured"), first.getReport());
        assertTrue(first.getErrorReport().startsWith("Seller ER101-F, period [") && first.getErrorReport().contains("generation failed at FILE_WRITE"),
                first.getErrorReport());
        EreportingPeriod error = period(failing, "F10_1");
        assertEquals(EreportingPeriodStatusEnum.ERROR, error.getStatus());
        assertEquals(EreportingGenerationStageEnum.FILE_WRITE, error.getErrorStage());

        assertTrue(run(EreportingFlux101GenerationJob.class, cf).getReport().contains("ER101-S, period"));
        JobExecutionResultImpl forced = run(EreportingFlux101GenerationJob.class, cf, "forcedRegeneration", true);
        assertTrue(forced.getReport().contains("Forced re-generation identical to the published file"), forced.getReport());
        assertEquals(List.of("PENDING", "GENERATED", "AVAILABLE", "REFUSED", "REGEN_IDENTICAL"), history(period(seller, "F10_1")));
    }

    @Test
    void closingJobClosesEndedPeriodsOnly() {
        Long[] ids = Host.inTransaction(() -> {
            Long[] created = new Long[2];
            for (int i = 0; i < 2; i++) {
                AccountingPeriod period = new AccountingPeriod();
                // Period 0 runs from the first to the last day of last month; period 1 covers the
                // current month, which has not ended yet.
                period.setStartDate(day(LocalDate.now().withDayOfMonth(1).minusMonths(1 - i)));
                period.setEndDate(day(LocalDate.now().withDayOfMonth(1).plusMonths(i).minusDays(1)));
                Host.em().persist(period);
                created[i] = period.getId();
            }
            return created;
        });
        // Only the period whose end date has passed is expected to close; the other stays OPEN.
        JobExecutionResultImpl result = Host.get(AccountingPeriodClosingJob.class).execute(new JobInstance());
        assertEquals(1, result.getNbItemsCorrectlyProcessed());
        // Clears cached entities so find reads the statuses the job stored.
        Host.em().clear();
        assertEquals(AccountingPeriodStatusEnum.CLOSED, Host.em().find(AccountingPeriod.class, ids[0]).getAccountingPeriodStatus());
        assertEquals(AccountingPeriodStatusEnum.OPEN, Host.em().find(AccountingPeriod.class, ids[1]).getAccountingPeriodStatus());
    }
}
