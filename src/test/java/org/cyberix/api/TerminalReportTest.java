/*
 * Covers the terminal report API in two ways: storing customer reports as files with one record
 * each, and adding terminals to a subscription. Setup persists TR-SUB1 with a tracker name and an
 * external reference in custom fields, and the first report style is expected to resolve that
 * reference back to the subscription. Reports are checked through the report-file records listed
 * per billing account and by reading each written file back. A refused report must leave no
 * record. Terminal additions are checked through the Terminal entities and the history table; a
 * simulated call returns terminals but stores none.
 */
package org.cyberix.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.dto.terminal.action.TerminalActionRequestDTO;
import org.cyberix.dto.terminalreport.PostSapDTO;
import org.cyberix.dto.terminalreport.ReportRequestDTO;
import org.cyberix.dto.terminalreport.ReportRequestDTO_V2;
import org.cyberix.dto.terminalreport.ReportSalesRequestDTO;
import org.cyberix.dto.terminalreport.ReportSalesRequestDTO_V2;
import org.cyberix.dto.terminalreport.ReportTerminalRequestDTO;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.host.Host;
import org.cyberix.model.Terminal;
import org.cyberix.model.billing.Subscription;
import org.cyberix.service.custom.CustomTableService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SLM terminal reports and terminal additions through the terminal report API. */
public class TerminalReportTest {

    @BeforeAll
    static void data() {
        Host.inTransaction(() -> {
            Subscription sub = new Subscription();
            sub.setCode("TR-SUB1");
            sub.setCfValue("CF_SUB_TRACKER_NAME", "TR-TRACKER");
            sub.setCfValue("CF_SUB_EXTERNAL_REFERENCE", "TR-EXT1");
            Host.em().persist(sub);
            return null;
        });
    }

    /** A V2 report of a customer: one sale with a command post of the given terminals. */
    public static ReportRequestDTO_V2 reportV2(String customerId, String salesDoc, String... serials) {
        // Every terminal gets the same product number, and with no serials the post has an empty
        // terminal list.
        List<ReportTerminalRequestDTO> terminals = new ArrayList<>();
        for (String serial : serials) {
            terminals.add(new ReportTerminalRequestDTO().setSerialNumber(serial).setProductNumber("MOVE5000"));
        }
        PostSapDTO postSap = new PostSapDTO().setCommandPost("CP1").setTerminals(terminals);
        return new ReportRequestDTO_V2().setSalesOrg("ORG").setCustomerId(customerId)
                .setSales(List.of(new ReportSalesRequestDTO_V2().setSalesDoc(salesDoc).setPostSap(List.of(postSap))));
    }

    /** The SLM_FILE records of a customer. */
    public static List<Map<String, Object>> slmFiles(String customerId) {
        Map<String, Object> filters = new HashMap<>();
        filters.put("billing_account_code", customerId);
        // Returns the slm_file records whose billing_account_code matches; an unknown code gives
        // an empty list, which the later size checks rely on.
        return Host.get(CustomTableService.class).list("slm_file", new PaginationConfiguration(filters));
    }

    @Test
    void recordsReportsAndReadsThemBack() throws Exception {
        TerminalReportApi api = Host.get(TerminalReportApi.class);
        ReportSalesRequestDTO sale = new ReportSalesRequestDTO().setExternalReference("TR-EXT1")
                .setTerminals(List.of(new ReportTerminalRequestDTO().setSerialNumber("TR-SN1")));
        Host.inTransaction(() -> {
            // The first-style sale names only the external reference TR-EXT1 and no sales
            // document, so the stored JSON must show the subscription code found from it.
            api.integrateSLMReportWithTrackerName("TR-TRACKER", new ReportRequestDTO().setSalesOrg("ORG").setCustomerId("TR-BA1").setSales(List.of(sale)));
            api.integrateSLMReportV2(reportV2("TR-BA2", "TR-SUB1", "TR-SN2", "TR-SN3"), true);
            return null;
        });
        Map<String, Object> v1 = slmFiles("TR-BA1").get(0);
        // List.of throws NullPointerException on a null element, so a missing status or flag fails
        // here before the comparison.
        assertEquals(List.of("RECEIVED", false), List.of(v1.get("status"), v1.get("self_declaration")));
        // The filename taken from the record locates the written file for this billing account.
        String json = api.readDataFromFile("TR-BA1", (String) v1.get("filename"));
        assertTrue(json.contains("\"salesDoc\":\"TR-SUB1\"") && json.contains("\"tracker\":\"TR-TRACKER\""), json);
        Map<String, Object> v2 = slmFiles("TR-BA2").get(0);
        assertEquals(true, v2.get("self_declaration"));
        assertTrue(api.readDataFromFile("TR-BA2", (String) v2.get("filename")).contains("TR-SN3"));

        // TR-NO-EXT matches no subscription's external reference, so the sale has no sales
        // document and the report is refused.
        ReportSalesRequestDTO unknown = new ReportSalesRequestDTO().setExternalReference("TR-NO-EXT");
        IngenicoBusinessException noSalesDoc = assertThrows(IngenicoBusinessException.class,
                () -> api.integrateSLMReportWithTrackerName("TR-TRACKER", new ReportRequestDTO().setCustomerId("TR-BA1").setSales(List.of(unknown))));
        assertEquals("A sale has no sales document", noSalesDoc.getMessage());
        IngenicoBusinessException noSales = assertThrows(IngenicoBusinessException.class,
                () -> api.integrateSLMReportV2(new ReportRequestDTO_V2().setCustomerId("TR-BA3"), true));
        assertEquals("The report has no sales", noSales.getMessage());
        // Passing null for the self-declaration flag is refused even though the report has a sale.
        assertEquals("The self declaration is empty",
                assertThrows(IngenicoBusinessException.class, () -> api.integrateSLMReportV2(reportV2("TR-BA3", "TR-SUB1"), null)).getMessage());
        // Neither refused TR-BA3 report left a record.
        assertEquals(0, slmFiles("TR-BA3").size());

        // a report whose file can't be written (a file stands where its folder goes) is refused, with no record
        Files.writeString(Path.of(Host.get(ParamBeanFactory.class).getChrootDir(), "SLM", "TR-BA4"), "");
        assertEquals("Unable to create file based on Billing Account : TR-BA4", assertThrows(IngenicoBusinessException.class, () -> Host.inTransaction(() -> {
            api.integrateSLMReportV2(reportV2("TR-BA4", "TR-SUB1", "TR-SN4"), true);
            return null;
        })).getMessage());
        // This is checked after the transaction ended with the exception, so no TR-BA4 record may
        // remain.
        assertEquals(0, slmFiles("TR-BA4").size());
    }

    @Test
    void addsTerminalsWithTheirHistoryUnlessSimulated() {
        TerminalReportApi api = Host.get(TerminalReportApi.class);
        TerminalActionRequestDTO request = new TerminalActionRequestDTO();
        request.setBillingSubscriptionCode("TR-SUB1");
        request.setBillingAccountCode("TR-BA1");
        request.setTerminalSerialNumberList(List.of("TR-SN7", "TR-SN8"));
        // The flag is a string: "false" stores the terminals, and "TRUE" below is expected to
        // count as a simulation despite its capitals.
        request.setIsSimulation("false");
        assertEquals(2, Host.inTransaction(() -> api.addTerminals(request)).size());
        request.setTerminalSerialNumberList(List.of("TR-SN9"));
        request.setIsSimulation("TRUE");
        // The simulated call still returns the terminal it would add.
        assertEquals("TR-SN9", Host.inTransaction(() -> api.addTerminals(request)).get(0).getSerialNumber());

        List<Terminal> terminals = Host.em().createQuery("select t from Terminal t where t.subscription.code = 'TR-SUB1' order by t.id", Terminal.class)
                .getResultList();
        // Only the two non-simulated serials were stored, in id order; TR-SN9 is absent.
        assertEquals(List.of("TR-SN7", "TR-SN8"), terminals.stream().map(Terminal::getSerialNumber).toList());
        Map<String, Object> filters = new HashMap<>();
        filters.put("billing_account_code", "TR-BA1");
        List<Map<String, Object>> history = Host.get(CustomTableService.class).list("ct_terminal_history", new PaginationConfiguration(filters));
        // History rows exist only for the stored terminals, and the first one is a CREATION.
        assertEquals(List.of("TR-SN7", "TR-SN8"), history.stream().map(h -> h.get("serial_number")).toList());
        assertEquals("CREATION", history.get(0).get("action"));

        request.setTerminalSerialNumberList(null);
        // A null list is refused; this call runs outside Host.inTransaction.
        assertEquals("The terminal list is empty", assertThrows(IngenicoBusinessException.class, () -> api.addTerminals(request)).getMessage());
    }
}
