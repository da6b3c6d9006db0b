/*
 * Builds one column-to-value map for each terminal in the response list and hands it to the custom
 * table service as a new row. All rows from one call share the billing account, the action code
 * and the current user name. An empty list writes nothing.
 */
package org.cyberix.api;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.dto.terminal.action.TerminalActionResponseDTO;
import org.cyberix.service.custom.CustomTableService;
import org.cyberix.type.terminal.action.impl.Creation;

/**
 * Writes the history of the actions on terminals, in custom table ct_terminal_history.
 */
@Stateless
public class HistoryApi extends BaseApi {

    @Inject
    private CustomTableService customTableService;

    /**
     * One history row per terminal of the action.
     */
    public void create(List<TerminalActionResponseDTO> terminals, String billingAccountCode, Creation action) {
        for (TerminalActionResponseDTO terminal : terminals) {
            // A LinkedHashMap keeps the columns in the order they are put.
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("serial_number", terminal.getSerialNumber());
            row.put("subscription_code", terminal.getSubscriptionCode());
            row.put("billing_account_code", billingAccountCode);
            row.put("action", action.getCode());
            // A new Date is taken for each row, so rows from the same call can differ by a few
            // milliseconds.
            row.put("action_date", new Date());
            row.put("username", currentUser.getUserName());
            customTableService.create("ct_terminal_history", row);
        }
    }
}
