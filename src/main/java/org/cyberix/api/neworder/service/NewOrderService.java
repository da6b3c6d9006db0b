/*
 * Turns a raw JSON order request into one JSON response string. It reads the "params" object and
 * validates it. Then, for each entry of its "lines" array, it runs the customer, POD, home info,
 * commercial order and custom field services in that fixed order against one shared
 * NewOrderContext. Each service finds the current line through the context's line index and leaves
 * codes and ids in the context, which are appended to a hand-built response right after that step.
 * Any exception stops the loop and discards the partial body; it yields a status-400 error object
 * carrying a generated error id, while success yields status 200.
 */
package org.cyberix.api.neworder.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import jakarta.ejb.Stateless;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.exception.ValidationException;
import org.cyberix.api.exception.MissingParameterException;
import org.cyberix.commons.utils.ParamBean;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates the creation of a new energy order. The customer, POD, home info,
 * commercial order and custom field steps run as services sharing one {@link NewOrderContext},
 * once per line.
 *
 * <p>On an error this service returns the error result with HTTP status 400.
 */
@Stateless
public class NewOrderService {

    private static final Logger logger = LoggerFactory.getLogger(NewOrderService.class);

    /**
     * Each failure path uses this value both as the returned HTTP status and, as a string, in the
     * errorCode field.
     */
    private static final Integer TECHNICAL_HTTP_ERROR_CODE = 400;
    private static final String ERROR_STATUS = "error";

    /**
     * Keys read from the request: the top-level "params" object, its "lines" array, and each
     * line's "contrat" object.
     */
    private static final String PARAM_JSON_PARAM = "params";
    private static final String PARAM_JSON_CONTRAT = "contrat";
    private static final String PARAM_JSON_LINES = "lines";

    @Inject
    private ParamBeanFactory paramBeanFactory;
    @Inject
    private NewOrderValidationService validationService;
    @Inject
    private NewOrderCustomerService customerService;
    @Inject
    private NewOrderPodService podService;
    @Inject
    private NewOrderHomeInfoService homeInfoService;
    @Inject
    private NewOrderCommercialOrderService commercialOrderService;
    @Inject
    private NewOrderCustomFieldService customFieldService;


    /**
     * Exceptions raised inside are caught and mapped to a 400 result, so callers only inspect the
     * returned status and body.
     */
    public NewOrderResult createNewOrder(String body) {
        ResponseDto response = new ResponseDto();

        StringBuilder responseBody = new StringBuilder();
        // Generated before the try so that each catch logs and returns the same id, which lets a
        // response be matched to its log entry.
        String errorId = UUID.randomUUID().toString();
        List<String> missingParameters = new ArrayList<>();
        List<String> businessParameters = new ArrayList<>();
        // A null body becomes an empty string; Gson parses that as JSON null, whose
        // getAsJsonObject throws, so the request ends in the generic catch.
        String params = body == null ? "" : body.trim();

        try {
            logger.debug("##################### Starting of {}", this.getClass().getSimpleName());

            ParamBean param = paramBeanFactory.getInstance();

            // A body that is not a JSON object, or that does not parse, fails here with a Gson
            // runtime exception and also ends in the generic catch.
            JsonObject jsonParams = JsonParser.parseString(params).getAsJsonObject().getAsJsonObject(PARAM_JSON_PARAM);

            // Validation gets the raw body and the two lists to fill; it runs before any response
            // text or context exists.
            validationService.verifyMissingParameters(params, missingParameters, businessParameters);
            responseBody.append("{");
            responseBody.append("\"contracts\": [");
            JsonArray jsonLines = jsonParams.getAsJsonArray(PARAM_JSON_LINES);

            // One context serves every line, so values a service stores stay visible to the
            // services that run after it.
            NewOrderContext context = new NewOrderContext(jsonParams);
            context.setHierarchyType(validationService.verifyUsingHierarchyType(jsonParams));
            validationService.verifyUserAccount(jsonParams, jsonLines, businessParameters);

            // The setting is a comma-separated list with no trimming, so "A, B" yields "A" and "
            // B"; an empty setting yields a list holding one empty string.
            String manuallyCreatedOrders = param.getProperty("manuallyCreatedOrders.offersList", "");
            List<String> manuallyCreatedOrdersList = List.of(manuallyCreatedOrders.split(","));
            for (int i = 0; i < jsonLines.size() ; i++ ) {
                // Set before any service runs so that each one reads and writes data for line i.
                context.setLineIndex(i);
                responseBody.append("{");
                //CUSTOMER --------------------------------------------------------------------------
                customerService.execute(context);
                // Removes the customer code plus "-CA" from the customer account code, e.g.
                // customer "C1" and account "C1-CA2" give "2"; the result is stored in the context
                // before the POD step.
                String numCodeCustomerHierarch = context.getCustomerAccountCode().replace(context.getCustomerCode().concat("-CA"), "");
                responseBody.append("\"customer\":{");
                responseBody.append("\"code\":" + quote(context.getCustomerCode()) + ", ");
                responseBody.append("\"id\":\"" + context.getCustomerId() + "\", ");
                responseBody.append("\"customerAccount\":{");
                responseBody.append("\"code\":" + quote(context.getCustomerAccountCode()) + ", ");
                responseBody.append("\"id\":\"" + context.getCustomerAccountId() + "\" ");
                responseBody.append("}, ");
                responseBody.append("\"billingAccount\":{");
                responseBody.append("\"code\":" + quote(context.getBillingAccountCode()) + ", ");
                responseBody.append("\"id\":\"" + context.getBillingAccountId() + "\" ");
                responseBody.append("}, ");
                responseBody.append("\"userAccount\":{");
                responseBody.append("\"code\":" + quote(context.getUserAccountCode()) + ", ");
                responseBody.append("\"id\":\"" + context.getUserAccountId() + "\" ");
                responseBody.append("}");
                responseBody.append("}");

                //-----------------------------------------------------------------------------------
                context.setNumCodeCustomerHierarch(numCodeCustomerHierarch);
                //                 POD ---------------------------------------------------------------------------------
                podService.execute(context);
                // The leading comma is needed because the customer object is always written first
                // in the line object.
                responseBody.append(",\"pod\":{");
                responseBody.append("\"code\":" + quote(context.getPodElectCode()) + ",");
                responseBody.append("\"id\":\"" + context.getPodElectId() + "\"");
                responseBody.append("}");
                //                 HOME INFO -----------------------------------------------------------------------------
                homeInfoService.execute(context);
                responseBody.append(",\"homeInfo\":{");
                responseBody.append("\"code\":" + quote(context.getHomeInfoCode()) + ",");
                responseBody.append("\"id\":\"" + context.getHomeInfoId() + "\"");
                responseBody.append("}");
                //                COMMERCIAL ORDER  -----------------------------------------------------------------------------
                int lineIndex = context.getLineIndex();
                // Reads the same line as i, since lineIndex was set from i at the top of the loop.
                JsonObject jsonContrat = jsonLines.get(lineIndex).getAsJsonObject().get(PARAM_JSON_CONTRAT).getAsJsonObject();
                JsonElement offer = jsonContrat.get("offer");
                // Offers listed in the configuration get their order created manually
                if (!manuallyCreatedOrdersList.contains(offer.getAsString())) {
                    // When this step is skipped, the line's object has no "order" key at all.
                    commercialOrderService.execute(context);
                    responseBody.append(",\"order\":{");
                    responseBody.append("\"code\":" + quote(context.getOrderCode()) + ",");
                    responseBody.append("\"id\":\"" + context.getOrderId() + "\",");
                    responseBody.append("\"orderOffer\":{");
                    responseBody.append("\"code\":" + quote(context.getOrderItemCode()) + ",");
                    responseBody.append("\"id\":\"" + context.getOrderItemId() + "\"");
                    // The key is written only when a framework agreement is present, so clients
                    // must treat it as optional.
                    if (context.getFrameworkAgreement() != null) {
                        responseBody.append(",\"frameworkAgreement\":" + quote(context.getFrameworkAgreement()));
                    }
                    responseBody.append("}");
                    responseBody.append("}");
                }
                // CUSTOM FIELD ----------------------------------------------------------------
                customFieldService.execute(context);
                // Writes a comma after every line object except the last, which keeps the array
                // valid JSON.
                if (i < jsonLines.size() - 1)
                    responseBody.append("},");
                else
                    responseBody.append("}");
            }
            // Closes the "contracts" array and the outer object opened before the loop.
            responseBody.append("]}");

            logger.debug("##################### Ending of {}", this.getClass().getSimpleName());
            return new NewOrderResult(200, responseBody.toString());

        } catch (MissingParameterException ei) {
            // Two placeholders and two arguments make SLF4J print the exception's toString in the
            // message, so no stack trace is logged here, unlike in the generic catch.
            logger.error("Error WS new order (error id = {}): {}", errorId, ei);
            response.setStatus("ERR_MISSING_DATA");
            response.setErrorCode(TECHNICAL_HTTP_ERROR_CODE.toString());
            response.setReason("Script execution exception Missing (error id = " + errorId + ")," + ei.getMessage());
        } catch (ValidationException ei) {
            // Unlike the other branches, the reason carries only the exception message, without
            // the error id.
            logger.error("Validation error in WS new order (error id = {}): {}", errorId, ei.getMessage());
            response.setStatus("ERR_VALIDATION");
            response.setErrorCode(TECHNICAL_HTTP_ERROR_CODE.toString());
            response.setReason(ei.getMessage());
        } catch (BusinessException ei) {
            logger.error("Error Failed WS new order (error id = {}): {}", errorId, ei);
            response.setStatus("ERR_FORMAT_DATA");
            response.setErrorCode(TECHNICAL_HTTP_ERROR_CODE.toString());
            response.setReason("Script execution exception (error id = " + errorId + ")," + ei.getMessage());
        } catch (Exception e) {
            // With one placeholder, SLF4J takes the trailing exception as the throwable and logs
            // its stack trace.
            logger.error("Failed WS new order (error id = {})", errorId, e);
            response.setStatus(ERROR_STATUS);
            response.setErrorCode(TECHNICAL_HTTP_ERROR_CODE.toString());
            response.setReason("Script execution exception (error id = " + errorId + " " + e.getMessage() + ")");
        }

        // Reached only after one of the catches has filled the error response.
        return new NewOrderResult(TECHNICAL_HTTP_ERROR_CODE, response.toString());
    }

    /**
     * The value as a JSON string, quotes, backslashes and control characters escaped; null gives "null".
     */
    private static String quote(String value) {
        return new JsonPrimitive(String.valueOf(value)).toString();
    }

    /**
     * Plain error response value object rendered by {@link #toString()} as a JSON string.
     */
    private static class ResponseDto {
        private String status;
        private String errorCode;
        private String reason;

        void setStatus(String status) {
            this.status = status;
        }

        void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }

        void setReason(String reason) {
            this.reason = reason;
        }

        @Override
        public String toString() {
            // A field that was never set prints as null inside quotes.
            return "{\"status\":" + quote(this.status) + ",\"errorCode\":" + quote(this.errorCode)
                    + ",\"reason\":" + quote(this.reason) + "} ";
        }
    }

}
