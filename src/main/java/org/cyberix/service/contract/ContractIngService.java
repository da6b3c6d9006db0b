/*
 * Writes contract rows into a custom table through CustomTableService, checking first by code
 * whether a row already exists.
 */
package org.cyberix.service.contract;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.dto.contractIng.ContractIngDTO;
import org.cyberix.service.custom.CustomTableService;

/**
 * The Ingenico contracts, in custom table ct_contract_ing.
 */
@Stateless
public class ContractIngService {

    private static final String TABLE = "ct_contract_ing";

    @Inject
    private CustomTableService customTableService;

    /**
     * Creates the contract of that code unless it exists; returns whether it was created.
     */
    public boolean createIfNotExist(ContractIngDTO contract) {
        Map<String, Object> filters = new LinkedHashMap<>();
        filters.put("code", contract.getCode());
        // An existing row with the same code makes the method return false without touching it, so
        // that row's price and command_post are not updated.
        if (!customTableService.list(TABLE, new PaginationConfiguration(filters)).isEmpty()) {
            return false;
        }
        // Only code, price and command_post are written; the map keys are the table's column
        // names.
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("code", contract.getCode());
        row.put("price", contract.getPrice());
        row.put("command_post", contract.getCommandPost());
        customTableService.create(TABLE, row);
        return true;
    }
}
