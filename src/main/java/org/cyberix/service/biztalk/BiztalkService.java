/*
 * Turns an invoice into a JSON order document and posts it to a remote endpoint over HTTP with
 * Basic authentication. createBiztalkPayload walks the invoice lines, skips those whose amount
 * with tax is zero, and builds one order item per remaining line. It then adds three partner
 * entries read from billing-account custom fields and serializes the whole order with Jackson.
 * sendPayloadToBiztalk sends that string through createPostRequest. The request uses the URL and
 * credentials that the static fields load once, when the class is initialized.
 */
package org.cyberix.service.biztalk;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.api.exception.BusinessApiException;
import org.cyberix.commons.keystore.KeystoreManager;
import org.cyberix.dto.biztalk.BiztalkDTO;
import org.cyberix.dto.biztalk.Condition;
import org.cyberix.dto.biztalk.Conditions;
import org.cyberix.dto.biztalk.Order;
import org.cyberix.dto.biztalk.OrderItem;
import org.cyberix.dto.biztalk.OrderItems;
import org.cyberix.dto.biztalk.Partner;
import org.cyberix.dto.biztalk.Partners;
import org.cyberix.dto.biztalk.Text;
import org.cyberix.dto.biztalk.Texts;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.service.crm.impl.CustomFieldInstanceService;
import org.cyberix.service.utils.DateUtils;

@Stateless
public class BiztalkService {

    @Inject
    private CustomFieldInstanceService customFieldInstanceService;
    private static final Logger logger = Logger.getLogger(BiztalkService.class.getName());

    /**
     * These three values are resolved once, at class initialization, and are shared by every
     * request this class sends.
     */
    private static final String USERNAME = testKeystoreManagerAndGetCredentials("biztalk.username", "");
    private static final String PASSWORD = testKeystoreManagerAndGetCredentials("biztalk.password", "");
    private static final String URL = testKeystoreManagerAndGetCredentials("biztalk.url", "");

    /**
     * The default is used only when no keystore exists at all; if a keystore exists, the
     * keystore's value for the key is returned whatever it is.
     */
    private static String testKeystoreManagerAndGetCredentials(String credential, String defaultValue) {
        if (!KeystoreManager.existKeystore()) {
            return defaultValue;
        } else {
            return KeystoreManager.retrieveCredential(credential);
        }
    }

    /**
     * Builds the order from the invoice's lines, its billing account and its customer account, and
     * returns the serialized JSON. Serialization errors do not propagate; the method returns a
     * fixed message instead.
     */
    public String createBiztalkPayload(Invoice invoice) {
        String currency = invoice.getBillingAccount().getCustomerAccount().getTradingCurrency().getCurrencyCode();
        List<Partners> partnersList = new ArrayList<>();
        List<OrderItem> orderItemList = new ArrayList<>();
        Date billingPeriodStartDate = null;
        Date billingPeriodEndDate = null;

        for (int i = 0; i < invoice.getInvoiceLines().size(); i++) {
            InvoiceLine invoiceLine = invoice.getInvoiceLines().get(i);

            // Stripping trailing zeros makes every zero amount print as "0" whatever its scale:
            // 0.00 becomes "0" and is skipped, while 100.00 becomes 1E+2 and prints as "100".
            BigDecimal strippedAmountWithTax = invoiceLine.getAmountWithTax().stripTrailingZeros();
            String strAmountWithTax = strippedAmountWithTax.toPlainString();

            if (!strAmountWithTax.equals("0")) {
                List<Conditions> conditionsList = new ArrayList<>(); // pricing nodes list
                // The amount is sent as a double's string form, so 12.50 is sent as "12.5".
                conditionsList.add(new Conditions(new Condition("PR00", String.valueOf(invoiceLine.getAmountWithTax().doubleValue()))));
                List<Texts> textsList = new ArrayList<>(); // details nodes list
                // Only the first service instance of the line's subscription decides the service
                // label below.
                ServiceInstance serviceInstance = invoiceLine.getSubscription().getServiceInstances().get(0);
                String text = "Terminals number : " + invoiceLine.getQuantity().intValue();
                textsList.add(new Texts(new Text(text)));

                if (serviceInstance.getCode().equals("PR_SELF_DECLARATION")) {
                    text = "Service label : SELF DECLARATION";
                } else if (serviceInstance.getCode().equals("PR_SLM_SERVER")) {
                    text = "Service label : SLM";
                } else {
                    text = "Service label : Unknown";
                }

                textsList.add(new Texts(new Text(text)));
                text = "Sales Doc : " + invoiceLine.getSubscription().getCode();
                textsList.add(new Texts(new Text(text)));
                text = "Date : " + new Date();
                textsList.add(new Texts(new Text(text)));
                orderItemList.add(new OrderItem(Integer.toString(i + 1), "SWAND_PAYOS", "1", conditionsList, textsList));

                // billing period start and end dates are taken from the first rated transaction of the first non-zero line
                if (billingPeriodStartDate == null && billingPeriodEndDate == null) {
                    billingPeriodStartDate = invoiceLine.getRatedTransactions().get(0).getStartDate();
                    billingPeriodEndDate = invoiceLine.getRatedTransactions().get(0).getEndDate();
                }
            }
        }
        OrderItems orderItems = new OrderItems(orderItemList); // list of all invoice lines (outside of conditionList and textsList)
        // The same billing account supplies all three partner roles, each from its own custom
        // field. Each value is cast to String.
        partnersList.add(new Partners(new Partner("Sold-To", (String) customFieldInstanceService.getCFValue(invoice.getBillingAccount(), "CF_BA_SOLD_TO"))));
        partnersList.add(new Partners(new Partner("Bill-To", (String) customFieldInstanceService.getCFValue(invoice.getBillingAccount(), "CF_BA_BILL_TO"))));
        partnersList.add(new Partners(new Partner("Payer", (String) customFieldInstanceService.getCFValue(invoice.getBillingAccount(), "CF_BA_PAYER"))));
        // instantiation of the object to be converted in JSON
        BiztalkDTO biztalkDTO = new BiztalkDTO(new Order("Service Axium OS " + invoice.getInvoiceNumber(),
                "Order_" + invoice.getBillingAccount().getCustomerAccount().getCustomer().getSeller().getCode(),
                DateUtils.formatDateWithPattern(invoice.getAuditable().getCreated(), DateUtils.DATE_TIME_MS_PATTERN),
                DateUtils.formatDateWithPattern(invoice.getInvoiceDate(), DateUtils.DATE_TIME_MS_PATTERN),
                currency,
                DateUtils.formatDateWithPattern(invoice.getBillingAccount().getSubscriptionDate(), DateUtils.DATE_TIME_MS_PATTERN),
                DateUtils.formatDateWithPattern(invoice.getBillingAccount().getSubscriptionDate(), DateUtils.DATE_TIME_MS_PATTERN),
                DateUtils.formatDateWithPattern(billingPeriodStartDate, DateUtils.DATE_TIME_MS_PATTERN),
                DateUtils.formatDateWithPattern(billingPeriodEndDate, DateUtils.DATE_TIME_MS_PATTERN),
                partnersList, orderItems));

        // If writeValueAsString throws, this text is returned in place of JSON, and callers
        // receive it as if it were a payload.
        String jsonStr = "error during json creation";

        try {
            // converts the BiztalkDTO object in JSON
            ObjectMapper objectMapper = new ObjectMapper();
            jsonStr = objectMapper.writeValueAsString(biztalkDTO);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jsonStr;
    }

    /**
     * Sends the payload synchronously and returns the raw response without checking its status
     * code. A malformed URL, an I/O error or an interrupted wait is rethrown as a
     * BusinessApiException carrying the cause's message.
     */
    public HttpResponse sendPayloadToBiztalk(String payload) {
        // A new client is built on every call, so no connection state is shared between sends.
        HttpClient httpClient = HttpClient.newHttpClient();
        logger.info("log payload : " + payload);
        HttpRequest httpRequest;
        try {
            httpRequest = createPostRequest(payload);
        } catch (URISyntaxException e) {
            throw new BusinessApiException("Error when creating HttpRequest : " + e.getMessage());
        }
        try {
            return httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            // Only an interrupted wait sets the interrupt flag again.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new BusinessApiException("Error when sending HttpRequest : " + e.getMessage());
        }
    }

    /**
     * Posts the body as UTF-8 plain text to the configured URL, with an Authorization header built
     * from the stored credentials. An invalid URL surfaces here as a URISyntaxException.
     */
    private HttpRequest createPostRequest(String body) throws URISyntaxException {
        return HttpRequest.newBuilder()
                .uri(new URI(URL))
                .headers("Content-Type", "text/plain;charset=UTF-8")
                .header("Authorization", getBasicAuthenticationHeader(USERNAME, PASSWORD))
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
    }

    /**
     * Joins the name and password with a colon and Base64-encodes the bytes, using the platform's
     * default charset because getBytes has no argument. For example, "a" and "b" give "Basic
     * YTpi".
     */
    private String getBasicAuthenticationHeader(String username, String password) {
        String valueToEncode = username + ":" + password;
        return "Basic " + Base64.getEncoder().encodeToString(valueToEncode.getBytes());
    }
}
