// Stand-in of the platform's invoice API: invoicing of a billing account's invoice lines.
package org.cyberix.api.invoice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.cyberix.api.BaseApi;
import org.cyberix.api.dto.billing.GenerateInvoiceResultDto;
import org.cyberix.api.dto.invoice.GenerateInvoiceRequestDto;
import org.cyberix.api.exception.BusinessApiException;
import org.cyberix.api.exception.EntityDoesNotExistsException;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.BillingEntityTypeEnum;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.service.billing.impl.BillingAccountService;
import org.cyberix.service.billing.impl.InvoiceService;

public class InvoiceApi extends BaseApi {

    @Inject
    private BillingAccountService billingAccountService;
    @Inject
    private InvoiceService invoiceService;

    /**
     * Puts the billing account's lines not yet invoiced and dated before the last transaction date on one new invoice;
     * no invoice when there is no such line.
     */
    public List<GenerateInvoiceResultDto> generateInvoice(GenerateInvoiceRequestDto dto) {
        if (!BillingEntityTypeEnum.BILLINGACCOUNT.toString().equals(dto.getTargetType())) {
            throw new BusinessApiException("Unsupported target type " + dto.getTargetType());
        }
        BillingAccount billingAccount = billingAccountService.findByCode(dto.getTargetCode());
        if (billingAccount == null) {
            throw new EntityDoesNotExistsException(BillingAccount.class, dto.getTargetCode());
        }
        List<InvoiceLine> lines = invoiceService.getEntityManager()
                .createQuery("select l from InvoiceLine l where l.billingAccount = :ba and l.invoice is null and l.valueDate < :last order by l.id", InvoiceLine.class)
                .setParameter("ba", billingAccount).setParameter("last", dto.getLastTransactionDate()).getResultList();
        List<GenerateInvoiceResultDto> results = new ArrayList<>();
        if (lines.isEmpty()) {
            return results;
        }
        Invoice invoice = new Invoice();
        invoice.setBillingAccount(billingAccount);
        invoice.setInvoiceDate(dto.getInvoicingDate());
        invoice.getAuditable().setCreated(new Date());
        invoice.getAuditable().setCreator(currentUser.getUserName());
        invoiceService.create(invoice);
        invoice.setInvoiceNumber(String.format("INV-%08d", invoice.getId()));
        for (InvoiceLine line : lines) {
            line.setInvoice(invoice);
            invoice.getInvoiceLines().add(line);
            if (line.getSubscription() != null && !invoice.getSubscriptions().contains(line.getSubscription())) {
                invoice.getSubscriptions().add(line.getSubscription());
            }
        }
        GenerateInvoiceResultDto result = new GenerateInvoiceResultDto();
        result.setInvoiceId(invoice.getId());
        result.setInvoiceNumber(invoice.getInvoiceNumber());
        results.add(result);
        return results;
    }
}
