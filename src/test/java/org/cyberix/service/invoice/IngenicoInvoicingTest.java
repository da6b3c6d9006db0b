/*
 * Sets up one shared invoice, then checks how it is queried, sent out and exported. Setup runs
 * once. It writes a PKCS12 keystore holding the stub server's URL and login and points the host
 * settings at it. It persists a customer, account and subscription chain with one service
 * instance, two terminals and four invoice lines, then generates one invoice. The stub server, the
 * invoice id and the line list are static state shared by every test. Each test re-reads the
 * invoice by id inside a transaction, asserts on its lines, payload, custom fields or CSV export,
 * and also checks line grouping and report-line parsing.
 */
package org.cyberix.service.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;
import javax.ws.rs.core.Response;

import org.cyberix.api.dto.account.ApplyOneShotChargeInstanceRequestDto;
import org.cyberix.api.exception.BusinessApiException;
import org.cyberix.api.rest.invoice.impl.InvoiceTermRsImpl;
import org.cyberix.dto.invoiceterm.InvoiceTermDTO;
import org.cyberix.dto.terminalreport.ReportRequestDTO;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.host.BiztalkServer;
import org.cyberix.host.Host;
import org.cyberix.model.Terminal;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.AttributeInstance;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.BillingCycle;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.TradingCurrency;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.model.cpq.Attribute;
import org.cyberix.model.crm.Customer;
import org.cyberix.model.payments.CustomerAccount;
import org.cyberix.service.biztalk.BiztalkService;
import org.cyberix.service.financialReport.FinancialReportLineProperties;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Ingenico invoicing: invoice generation and queries, the BizTalk payload and its sending, the terminal export. */
class IngenicoInvoicingTest {

    /**
     * Stub HTTP server that records the bodies it receives. Its URL goes into the keystore, so the
     * payload service posts here. The send test closes it part way through to make the next send
     * fail.
     */
    private static BiztalkServer biztalk;
    /**
     * Id of the invoice generated in setup. Only the id is kept, and every test reloads the entity
     * inside its own transaction.
     */
    private static Long invoiceId;
    /**
     * The four lines in creation order. Index 3 has a value date one month after the charge's
     * operation date. The generate test expects that line to stay off the invoice and to be listed
     * by findInvoiceLinesByNotValidatedInvoices.
     */
    private static List<InvoiceLine> lines;

    @BeforeAll
    static void data() throws Exception {
        biztalk = new BiztalkServer("bt-user", "bt-secret");
        // Loading with a null stream creates an empty keystore to fill in memory before it is
        // written to disk.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection("ks-pass".toCharArray());
        // Each pair is an alias and its text. The text is stored as the raw UTF-8 bytes of a
        // secret-key entry, with "AES" only as the key spec's algorithm label, so the reader can
        // turn the bytes back into the same string.
        for (String[] entry : new String[][] { { "biztalk.url", biztalk.getUrl() }, { "biztalk.username", "bt-user" }, { "biztalk.password", "bt-secret" } }) {
            keyStore.setEntry(entry[0], new KeyStore.SecretKeyEntry(new SecretKeySpec(entry[1].getBytes(StandardCharsets.UTF_8), "AES")), protection);
        }
        // The keystore file must exist before the two settings below point at it, because the
        // services read their connection data through those settings.
        try (FileOutputStream out = new FileOutputStream("target/iv-keystore.p12")) {
            keyStore.store(out, "ks-pass".toCharArray());
        }
        Host.settings().setProperty("keystore.path", "target/iv-keystore.p12");
        Host.settings().setProperty("keystore.password", "ks-pass");

        // Shared value date for three of the lines; it falls before the operation date used for
        // generation.
        Date may20 = day("2024-05-20");
        // The whole graph is persisted in one transaction. The persist helper and the direct em()
        // calls rely on the transaction opened by inTransaction.
        lines = Host.inTransaction(() -> {
            Seller seller = persist(new Seller(), "IV-SELLER");
            TradingCurrency eur = new TradingCurrency();
            eur.setCurrencyCode("EUR");
            Host.em().persist(eur);
            Customer customer = persist(new Customer(), "IV-CUST");
            customer.setSeller(seller);
            customer.setDescription("Client IV");
            CustomerAccount ca = persist(new CustomerAccount(), "IV-CA");
            ca.setCustomer(customer);
            ca.setTradingCurrency(eur);
            BillingAccount ba = persist(new BillingAccount(), "IV-BA");
            ba.setCustomerAccount(ca);
            ba.setSubscriptionDate(day("2024-01-01"));
            // The sold-to value reappears as the first partner code in the payload. The company
            // code is what getInvoiceByOfferAndPeriod filters on.
            ba.setCfValue("CF_BA_SOLD_TO", "SOLD9");
            ba.setCfValue("CF_BA_BILL_TO", "BILL9");
            ba.setCfValue("CF_BA_PAYER", "PAY9");
            ba.setCfValue("CF_BA_COMPANY_CODE", "IV-COMPANY");
            UserAccount ua = persist(new UserAccount(), "IV-UA");
            ua.setBillingAccount(ba);
            Subscription sub = persist(new Subscription(), "IV-SUB");
            sub.setUserAccount(ua);
            sub.setOffer(persist(new OfferTemplate(), "IV-OFFER"));
            sub.setBillingCycle(persist(new BillingCycle(), "IV-BC"));
            // The service instance code matters: the payload test expects its first item to carry
            // the text "Service label : SLM".
            ServiceInstance si = persist(new ServiceInstance(), "PR_SLM_SERVER");
            si.setSubscription(sub);
            sub.getServiceInstances().add(si);
            // Hardware-code attribute on the service instance;
            // InvoiceLineComparatorNonRec.getHwCode is expected to return its value "HW9".
            AttributeInstance hwCode = new AttributeInstance();
            hwCode.setAttribute(persist(new Attribute(), "HWCODE"));
            hwCode.setStringValue("HW9");
            hwCode.setServiceInstance(si);
            si.getAttributeInstances().add(hwCode);
            Host.em().persist(hwCode);
            // Two terminals on the subscription, so the CSV export has a header row plus two data
            // rows.
            for (String serial : List.of("IV-SN1", "IV-SN2")) {
                Terminal terminal = new Terminal();
                terminal.setSerialNumber(serial);
                terminal.setProductNumber("MOVE5000");
                terminal.setSubscription(sub);
                terminal.setActivationDate(day("2024-02-10"));
                Host.em().persist(terminal);
            }
            // Amounts 120.00, 0.00, 35.50 and 9.00, the last with a later value date. The payload
            // test expects two items: the zero line dropped and the 35.50 line numbered "3", its
            // position among the lines.
            return List.of(line(ba, sub, "120.00", may20, "RT_HARDWARE"), line(ba, sub, "0.00", may20, "RT_SOFTWARE"),
                    line(ba, sub, "35.50", may20, "RT_SOFTWARE"), line(ba, sub, "9.00", day("2024-06-20"), "RT_SOFTWARE"));
        });
        // The report's customer id is the billing account code, which generateInvoice looks up.
        ReportRequestDTO report = new ReportRequestDTO().setCustomerId("IV-BA");
        ApplyOneShotChargeInstanceRequestDto charge = new ApplyOneShotChargeInstanceRequestDto();
        // The operation date becomes the invoice date and bounds which line value dates are
        // invoiced.
        charge.setOperationDate(day("2024-05-25"));
        invoiceId = Host.inTransaction(() -> Host.get(InvoiceServiceIngenico.class).generateInvoice(report, charge).getId());
    }

    /**
     * A new SimpleDateFormat is made on each call because that class is not thread-safe. The
     * result is midnight in the JVM default time zone.
     */
    static Date day(String day) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(day);
    }

    /**
     * Sets the code before persisting. It must run inside Host.inTransaction, since it uses the
     * current entity manager.
     */
    private static <T extends org.cyberix.model.BusinessEntity> T persist(T entity, String code) {
        entity.setCode(code);
        Host.em().persist(entity);
        return entity;
    }

    /**
     * Builds a line whose total and unit price are both the given amount, with quantity 2. It
     * attaches one rated transaction spanning one month; that transaction's start is expected as
     * the payload's billingPeriodStartDate.
     */
    private static InvoiceLine line(BillingAccount ba, Subscription sub, String amount, Date valueDate, String ratedTransactionCode) throws Exception {
        InvoiceLine line = new InvoiceLine();
        line.setBillingAccount(ba);
        line.setSubscription(sub);
        line.setAmountWithTax(new BigDecimal(amount));
        line.setUnitPrice(new BigDecimal(amount));
        line.setQuantity(new BigDecimal("2"));
        line.setValueDate(valueDate);
        Host.em().persist(line);
        RatedTransaction rt = persist(new RatedTransaction(), ratedTransactionCode);
        rt.setInvoiceLine(line);
        rt.setStartDate(day("2024-05-01"));
        rt.setEndDate(day("2024-06-01"));
        line.getRatedTransactions().add(rt);
        return line;
    }

    @Test
    void generatesAndFindsInvoices() throws Exception {
        InvoiceServiceIngenico service = Host.get(InvoiceServiceIngenico.class);
        Host.inTransaction(() -> {
            Invoice invoice = service.getInvoiceById(invoiceId);
            // Three of the four lines are on the invoice; the line dated after the operation date
            // is left out.
            assertEquals(3, invoice.getInvoiceLines().size());
            assertEquals(day("2024-05-25"), invoice.getInvoiceDate());
            return null;
        });
        // Matches on the company code custom field, a LIKE-style pattern on a code, and the
        // invoice date given as yyyy-MM-dd text. A different company code yields an empty list.
        assertEquals(List.of(invoiceId), service.getInvoiceByOfferAndPeriod("IV-COMPANY", "IV-%", "2024-05-25"));
        assertEquals(List.of(), service.getInvoiceByOfferAndPeriod("OTHER-COMPANY", "IV-%", "2024-05-25"));
        assertTrue(service.findInvoiceLinesByNotValidatedInvoices().contains(lines.get(3).getId()));

        ReportRequestDTO unknown = new ReportRequestDTO().setCustomerId("IV-NO-BA");
        ApplyOneShotChargeInstanceRequestDto charge = new ApplyOneShotChargeInstanceRequestDto();
        charge.setOperationDate(day("2024-05-25"));
        // An unknown billing account code raises the business exception. The expected message
        // keeps its double space after the colon.
        IngenicoBusinessException e = assertThrows(IngenicoBusinessException.class, () -> Host.inTransaction(() -> service.generateInvoice(unknown, charge)));
        assertEquals("Unable to generate invoice for Billing Account :  IV-NO-BA", e.getMessage());
        // A second request for the same account and operation date returns null instead of a
        // second invoice.
        assertNull(Host.inTransaction(() -> service.generateInvoice(new ReportRequestDTO().setCustomerId("IV-BA"), charge)));
    }

    @Test
    void sendsTheInvoicePayloadToBiztalkAndRecordsTheOutcome() throws Exception {
        BiztalkService biztalkService = Host.get(BiztalkService.class);
        InvoiceServiceIngenico invoices = Host.get(InvoiceServiceIngenico.class);
        // The payload is built inside a transaction so the invoice's lazy relations can be read.
        String payload = Host.inTransaction(() -> biztalkService.createBiztalkPayload(invoices.getInvoiceById(invoiceId)));
        JsonNode order = new ObjectMapper().readTree(payload).get("order");
        assertEquals("Order_IV-SELLER", order.get("reference").asText());
        assertEquals("EUR", order.get("currency").asText());
        // Formatted without a zone, from the rated transaction's start date.
        assertEquals("2024-05-01T00:00:00.000", order.get("billingPeriodStartDate").asText());
        assertEquals("SOLD9", order.get("partners").get(0).get("partner").get("code").asText());
        JsonNode items = order.get("orderItems").get("orderItem");
        // Two items out of three invoice lines, because the zero-amount line is absent.
        assertEquals(2, items.size());
        assertEquals("3", items.get(1).get("itemNo").asText());
        assertEquals("35.5", items.get(1).get("conditions").get(0).get("condition").get("value").asText());
        assertEquals("Service label : SLM", items.get(0).get("texts").get(1).get("text").get("value").asText());

        // Sent outside any transaction. The stub answers 200, and its body is stored below as the
        // send id.
        HttpResponse<?> response = biztalkService.sendPayloadToBiztalk(payload);
        assertEquals(200, response.statusCode());
        assertEquals(List.of(payload), biztalk.getReceived());
        Host.inTransaction(() -> {
            // A custom field is set first so the checks below prove that the status updates keep
            // other fields.
            invoices.getInvoiceById(invoiceId).setCfValue("CF_INV_NOTE", "kept");
            invoices.updateInvoiceSentStatus(invoices.getInvoiceById(invoiceId), payload, (String) response.body());
            return null;
        });
        Host.inTransaction(() -> {
            Invoice invoice = invoices.getInvoiceById(invoiceId);
            assertEquals("SENT", invoice.getCfValue("BIZTALK_SEND_STATUS"));
            assertEquals(response.body(), invoice.getCfValue("BIZTALK_ID"));
            assertEquals("kept", invoice.getCfValue("CF_INV_NOTE"));
            return null;
        });

        // Closing the stub makes the next send fail. The service is expected to wrap the failure
        // in BusinessApiException.
        biztalk.close();
        BusinessApiException e = assertThrows(BusinessApiException.class, () -> biztalkService.sendPayloadToBiztalk(payload));
        assertTrue(e.getMessage().startsWith("Error when sending HttpRequest"));
        Host.inTransaction(() -> {
            // The error update sets status ERROR and clears the stored id, while the note
            // survives.
            invoices.updateInvoiceErrorStatus(invoices.getInvoiceById(invoiceId), payload, e.getMessage());
            return null;
        });
        Host.inTransaction(() -> {
            Invoice invoice = invoices.getInvoiceById(invoiceId);
            assertEquals("ERROR", invoice.getCfValue("BIZTALK_SEND_STATUS"));
            assertNull(invoice.getCfValue("BIZTALK_ID"));
            assertEquals("kept", invoice.getCfValue("CF_INV_NOTE"));
            return null;
        });
    }

    @Test
    void exportsTheTerminalsOfAnInvoice() {
        InvoiceTermDTO dto = new InvoiceTermDTO();
        dto.setInvoiceId(invoiceId);
        // Goes through the REST implementation inside a transaction so the invoice's terminals can
        // be loaded.
        Response response = Host.inTransaction(() -> Host.get(InvoiceTermRsImpl.class).exportTerminals(dto));
        assertEquals(200, response.getStatus());
        assertEquals("attachment; filename=terminaux.csv", response.getHeaderString("Content-Disposition"));
        // The entity is a UTF-8 byte array. Rows are split on a newline: one header and one row
        // per terminal.
        String[] rows = new String((byte[]) response.getEntity(), StandardCharsets.UTF_8).split("\n");
        assertEquals(3, rows.length);
        // Quoted fields separated by semicolons: customer description, customer code, subscription
        // code, product number, serial, activation month as yyyy-MM, and a last field that renders
        // as the text null.
        assertEquals("\"Client IV\";\"IV-CUST\";\"IV-SUB\";\"MOVE5000\";\"IV-SN1\";\"2024-02\";\"null\"", rows[1]);
        // A null request yields status 500 rather than an exception; this call runs outside a
        // transaction.
        assertEquals(500, Host.get(InvoiceTermRsImpl.class).exportTerminals(null).getStatus());
    }

    @Test
    void groupsLinesAndParsesReportLines() {
        Host.inTransaction(() -> {
            ServiceInstance si = lines.get(0).getSubscription().getServiceInstances().get(0);
            InvoiceLineComparatorNonRec first = new InvoiceLineComparatorNonRec(lines.get(0), null, si, "SWAND");
            assertEquals(first, new InvoiceLineComparatorNonRec(lines.get(0), "", si, "SWAND"));
            assertEquals("HW9", first.getHwCode());
            assertNotEquals(first, new InvoiceLineComparatorNonRec(lines.get(2), null, si, "SWAND"));
            return null;
        });
        // A semicolon-separated record. The seventh field is the group, the eighth a
        // comma-separated list of periodicities, and the ninth the price condition. isArticle is
        // expected to be true for this record.
        FinancialReportLineProperties line = new FinancialReportLineProperties("7;40;706000;SGL;CUST;true;SALESORDER_ARTICLE;FIRST_MONTH,AFTER_CONTRACT;ZA01");
        assertEquals(FinancialReportLineProperties.eGroup.SALESORDER_ARTICLE, line.getGroup());
        assertEquals(List.of(FinancialReportLineProperties.ePeriodicity.FIRST_MONTH, FinancialReportLineProperties.ePeriodicity.AFTER_CONTRACT),
                line.getPeriodicities());
        assertEquals("ZA01", line.getPriceCond());
        assertTrue(line.isArticle());
    }
}
