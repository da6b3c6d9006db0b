/*
 * Validates SLM terminal reports in both request versions with the same rules. The self
 * declaration is checked first, then for a non-empty sales list, then for a sales document on each
 * sale. The first failure raises an IngenicoBusinessException.
 */
package org.cyberix.api.validator;

import java.util.List;

import org.cyberix.dto.terminalreport.ReportRequestDTO;
import org.cyberix.dto.terminalreport.ReportRequestDTO_V2;
import org.cyberix.dto.terminalreport.ReportSalesRequestDTO;
import org.cyberix.dto.terminalreport.ReportSalesRequestDTO_V2;
import org.cyberix.exception.IngenicoBusinessException;

/**
 * Checks an SLM terminal report before it is recorded: a self declaration flag and sales, each with its sales
 * document.
 */
public class TerminalReportValidator {

    private TerminalReportValidator() {
    }

    public static void validateReportRequestDTO(ReportRequestDTO report, Boolean selfDeclaration) throws IngenicoBusinessException {
        // A null report is passed on as null sales, so it fails in validate, and the loop below
        // runs only over a non-empty list.
        validate(report == null ? null : report.getSales(), selfDeclaration);
        for (ReportSalesRequestDTO sale : report.getSales()) {
            requireSalesDoc(sale.getSalesDoc());
        }
    }

    public static void validateReportRequestDTO_V2(ReportRequestDTO_V2 report, Boolean selfDeclaration) throws IngenicoBusinessException {
        validate(report == null ? null : report.getSales(), selfDeclaration);
        for (ReportSalesRequestDTO_V2 sale : report.getSales()) {
            requireSalesDoc(sale.getSalesDoc());
        }
    }

    /**
     * The self declaration is checked before the sales, so a request lacking both reports only the
     * missing self declaration; false counts as given.
     */
    private static void validate(List<?> sales, Boolean selfDeclaration) throws IngenicoBusinessException {
        if (selfDeclaration == null) {
            throw new IngenicoBusinessException("The self declaration is empty");
        }
        if (sales == null || sales.isEmpty()) {
            throw new IngenicoBusinessException("The report has no sales");
        }
    }

    private static void requireSalesDoc(String salesDoc) throws IngenicoBusinessException {
        if (salesDoc == null || salesDoc.isBlank()) {
            throw new IngenicoBusinessException("A sale has no sales document");
        }
    }
}
