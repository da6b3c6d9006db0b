/*
 * Covers two batch jobs. The first builds a CSV of terminal reports: subscription creates a
 * country, billing account, user account and subscription, and report integrates a V2 report and
 * then sets the resulting slm_file record's status. runReport runs that job for today's records,
 * and latestReport reads the newest report file. The second job marks a billing run SENT from its
 * invoices' send statuses.
 */
package org.cyberix.admin.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.cyberix.admin.job.subscriptionreport.SubscriptionReportJob;
import org.cyberix.admin.job.updatecfbillingrunjob.BillingRunCfUpdateJob;
import org.cyberix.api.TerminalReportApi;
import org.cyberix.api.TerminalReportTest;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.host.Host;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.BillingRun;
import org.cyberix.model.billing.Country;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.shared.Address;
import org.cyberix.service.custom.CustomTableService;
import org.junit.jupiter.api.Test;

/** The subscription report job and the billing-run send status job. */
class SubscriptionReportJobsTest {

    /**
     * The user account takes the billing account's code and an address in the given country; the
     * report's CountryCode and BillingAccount columns are expected to come from this chain.
     */
    private static void subscription(String code, String baCode, String countryCode) {
        Country country = new Country();
        country.setCode(countryCode);
        Host.em().persist(country);
        BillingAccount ba = new BillingAccount();
        ba.setCode(baCode);
        Host.em().persist(ba);
        UserAccount ua = new UserAccount();
        ua.setCode(baCode);
        ua.setBillingAccount(ba);
        ua.setAddress(new Address());
        ua.getAddress().setCountry(country);
        Host.em().persist(ua);
        Subscription sub = new Subscription();
        sub.setCode(code);
        sub.setUserAccount(ua);
        Host.em().persist(sub);
    }

    /** Records a V2 report of a customer, given the status the report's processing gave it. */
    private static String report(String customerId, String salesDoc, String status, boolean selfDeclaration, String... serials) {
        Host.inTransaction(() -> {
            // The V2 report is integrated in its own transaction, so its slm_file record exists
            // before it is read below.
            Host.get(TerminalReportApi.class).integrateSLMReportV2(TerminalReportTest.reportV2(customerId, salesDoc, serials), selfDeclaration);
            return null;
        });
        // Takes the first slm_file record found for the customer; each test customer gets a single
        // report here.
        Map<String, Object> record = TerminalReportTest.slmFiles(customerId).get(0);
        // Overwrites the status set by processing, so the test controls which status filter
        // matches.
        Host.get(CustomTableService.class).updateValue("slm_file", ((Number) record.get("id")).longValue(), "status", status);
        return (String) record.get("filename");
    }

    /** Runs the report of today's records with the job's values; its result. */
    private static JobExecutionResultImpl runReport(Map<String, Object> values) {
        // Zeroes the time of day, so the created-date value is today at midnight in the default
        // zone.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        JobInstance jobInstance = new JobInstance();
        jobInstance.setJobTemplate("SubscriptionReportJob");
        jobInstance.getRunTimeValues().putAll(values);
        jobInstance.getRunTimeValues().put("subscriptionReportCreatedDate", today.getTime());
        return Host.get(SubscriptionReportJob.class).execute(jobInstance);
    }

    private static List<String> latestReport() throws Exception {
        // Report files are found by prefix in the SLM folder under the chroot directory, and the
        // newest by modification time is read; with no such file, get() throws.
        File[] reports = new File(Host.get(ParamBeanFactory.class).getChrootDir(), "SLM").listFiles((dir, name) -> name.startsWith("Subscription_report_"));
        return Files.readAllLines(Arrays.stream(reports).max(Comparator.comparing(File::lastModified)).get().toPath());
    }

    @Test
    void reportsTheTerminalsOfTheRecordedSales() throws Exception {
        Host.inTransaction(() -> {
            subscription("SR-SUB1", "SR-BA1", "DE");
            subscription("SR-SUB2", "SR-BA2", "BE");
            return null;
        });
        String file1 = report("SR-BA1", "SR-SUB1", "DONE", true, "SR-SN1", "SR-SN2", "SR-SN3");
        String file2 = report("SR-BA2", "SR-SUB2", "DONE", true, "SR-SN4", "SR-SN5");
        // Columns expected in each row; TotalTerminales is the number of serials in the report, 3
        // for SR-BA1 and 2 for SR-BA2.
        String header = "\"CountryCode\",\"BillingAccount\",\"SalesDoc\",\"SelfDeclaration\",\"TotalTerminales\",\"CustomerId\",\"FileName\",\"FileStatus\"";
        runReport(Map.of("subscriptionReportSelfDeclaration", true, "subscriptionReportStatus", "DONE"));
        // The BE row is expected before the DE row.
        assertEquals(List.of(header, "\"BE\",\"SR-BA2\",\"SR-SUB2\",\"true\",\"2\",\"SR-BA2\",\"" + file2 + "\",\"DONE\"",
                "\"DE\",\"SR-BA1\",\"SR-SUB1\",\"true\",\"3\",\"SR-BA1\",\"" + file1 + "\",\"DONE\""), latestReport());

        // with no self declaration set, the reports not self-declared are listed
        String file4 = report("SR-BA4", "SR-SUB1", "PARTIAL", false, "SR-SN7");
        // Waits so this run's file gets a later modification time than the previous report's,
        // letting latestReport pick it.
        Thread.sleep(1000);
        assertEquals(0, runReport(Map.of("subscriptionReportStatus", "PARTIAL")).getNbItemsProcessedWithError());
        // Country and billing account come from subscription SR-SUB1 (DE, SR-BA1), while
        // CustomerId is SR-BA4 from the report, and its one serial gives a total of 1.
        assertEquals(List.of(header, "\"DE\",\"SR-BA1\",\"SR-SUB1\",\"false\",\"1\",\"SR-BA4\",\"" + file4 + "\",\"PARTIAL\""), latestReport());

        // a sale of an unknown subscription fails the report, and the job's result says so
        report("SR-BA3", "SR-NO-SUB", "REJECTED", true, "SR-SN6");
        Thread.sleep(1000);
        JobExecutionResultImpl failed = runReport(Map.of("subscriptionReportSelfDeclaration", true, "subscriptionReportStatus", "REJECTED"));
        assertEquals(1, failed.getNbItemsProcessedWithError());
        assertEquals("Subscription code SR-NO-SUB not found", failed.getErrorReport());
        // The failed run is expected to leave a file with no lines, not even the header.
        assertEquals(List.of(), latestReport());
    }

    private static BillingRun billingRun(String... sendStatuses) {
        BillingRun run = new BillingRun();
        Host.em().persist(run);
        for (String status : sendStatuses) {
            Invoice invoice = new Invoice();
            invoice.setBillingRun(run);
            // Each invoice carries one send status; the job reads them per billing run.
            invoice.setCfValue("BIZTALK_SEND_STATUS", status);
            Host.em().persist(invoice);
        }
        return run;
    }

    @Test
    void marksTheBillingRunsWhoseInvoicesAreAllSent() {
        // Three runs: all invoices SENT, one SENT and one ERROR, and no invoices at all.
        List<BillingRun> runs = Host.inTransaction(() -> List.of(billingRun("SENT", "SENT"), billingRun("SENT", "ERROR"), billingRun()));
        JobExecutionResultImpl result = Host.get(BillingRunCfUpdateJob.class).execute(new JobInstance());
        // One correctly processed item is expected across the three runs.
        assertEquals(1, result.getNbItemsCorrectlyProcessed());
        // Clears cached entities so the custom field values are read as the job stored them.
        Host.em().clear();
        assertEquals("SENT", Host.em().find(BillingRun.class, runs.get(0).getId()).getCfValue("SEND_STATUS"));
        assertNull(Host.em().find(BillingRun.class, runs.get(1).getId()).getCfValue("SEND_STATUS"));
    }
}
