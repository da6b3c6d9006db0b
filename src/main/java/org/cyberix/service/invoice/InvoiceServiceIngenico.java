package org.cyberix.service.invoice;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.inject.Inject;
import jakarta.persistence.NoResultException;

import org.cyberix.api.dto.account.ApplyOneShotChargeInstanceRequestDto;
import org.cyberix.api.dto.billing.GenerateInvoiceResultDto;
import org.cyberix.api.dto.invoice.GenerateInvoiceRequestDto;
import org.cyberix.api.invoice.InvoiceApi;
import org.cyberix.dto.Constantes;
import org.cyberix.dto.terminalreport.ReportRequestDTO;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.model.billing.BillingEntityTypeEnum;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.crm.custom.CustomFieldValues;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.billing.impl.InvoiceService;
import org.cyberix.service.utils.DateUtils;

@Stateless
public class InvoiceServiceIngenico extends PersistenceService<Invoice> {

	private static final Logger logger = Logger.getLogger(InvoiceServiceIngenico.class.getName());

	@Inject
	InvoiceService invoiceService;

	@Inject
	private InvoiceApi invoiceApi;

	/**
	 * The colons of the PostgreSQL json cast are escaped so the native query parser does not read
	 * them as named parameters; the company code is taken from the first element of the billing
	 * account custom field.
	 */
	private static final String FIND_INVOICE_BY_OFFER = "select bi.id from billing_invoice bi "
			+ "JOIN billing_billing_account ba on ba.id=bi.billing_account_id "
			+ "JOIN billing_invoices_subscriptions bis ON bis.invoice_id=bi.id  "
			+ " JOIN billing_subscription bs ON bs.id=bis.subscription_id "
			+ " JOIN billing_service_instance bsi ON bsi.subscription_id=bs.id join cat_offer_template cot on bs.offer_id =cot.id "
			+ " JOIN billing_invoice_line bil on bil.invoice_id = bi.id "
			+ "JOIN billing_rated_transaction brt on brt.invoice_line_id = bil.id "
			+ "WHERE cot.code  like :offer AND "
			+ "ba.cf_values\\:\\:json" + " -> '" + Constantes.CF_BA.CF_BA_COMPANY_CODE.toString() + "'" + " -> 0 ->> 'string'= :client AND "
			+ "bi.invoice_date = CAST(:periode AS TIMESTAMP) AND " + "brt.code LIKE '%HARDWARE%'";

	/**
	 * Returns any one invoice id with no filter; it is used only when the local debug flag is
	 * true.
	 */
	private static final String DEBUG_FIND_INVOICE_ONE_OFFER = "select bi.id from billing_invoice bi "
			+ "JOIN billing_billing_account ba on ba.id=bi.billing_account_id "
			+ "JOIN billing_invoices_subscriptions bis ON bis.invoice_id=bi.id  "
			+ " JOIN billing_subscription bs ON bs.id=bis.subscription_id "
			+ " JOIN billing_service_instance bsi ON bsi.subscription_id=bs.id join cat_offer_template cot on bs.offer_id =cot.id "
			+ " LIMIT 1";

	// invoice lines not yet attached to an invoice
	private static final String FIND_INVOICE_LINE_WITHOUT_INVOICE = "select il.id from billing_invoice_line il " + "where il.invoice_id IS NULL "
			+ "order by il.subscription_id";

	/**
	 * When an invoice is sent to biztalk, its send status, payload and biztalk id are stored into the custom fields of the invoice.
	 */
	public void updateInvoiceSentStatus(Invoice invoice, String payloadBiztalkDTO, String biztalkId) {

		// The other custom fields of the invoice are kept; an earlier error message is dropped.
		CustomFieldValues customFieldValues = invoice.getCfValuesNullSafe();
		customFieldValues.removeValue("BIZTALK_ERROR_MESSAGE");

		customFieldValues.setValue("BIZTALK_SEND_STATUS", "SENT");
		customFieldValues.setValue("BIZTALK_DTO_PAYLOAD", payloadBiztalkDTO);
		customFieldValues.setValue("BIZTALK_ID", biztalkId);
		invoice.setCfValues(customFieldValues);
		invoiceService.update(invoice);
	}

	/*
	 * stores the json payload into the custom fields of the invoice, keeping the other custom fields
	 */
	public void updateJsonPayload(Invoice invoice, String json) {

		// The existing custom fields are reused so that only the payload changes.
		CustomFieldValues cfv = invoice.getCfValues();
		if (cfv == null) {
			cfv = new CustomFieldValues();
		}
		cfv.setValue("BIZTALK_DTO_PAYLOAD", json);
		invoice.setCfValues(cfv);
		invoiceService.update(invoice);
	}

	public void updateInvoiceErrorStatus(Invoice invoice, String payloadBiztalkDTO, String biztalkErrorMessage) {

		// The other custom fields of the invoice are kept; any previous BIZTALK_ID is dropped.
		CustomFieldValues customFieldValues = invoice.getCfValuesNullSafe();
		customFieldValues.removeValue("BIZTALK_ID");

		customFieldValues.setValue("BIZTALK_SEND_STATUS", "ERROR");
		customFieldValues.setValue("BIZTALK_DTO_PAYLOAD", payloadBiztalkDTO);
		customFieldValues.setValue("BIZTALK_ERROR_MESSAGE", biztalkErrorMessage);

		invoice.setCfValues(customFieldValues);
		invoiceService.update(invoice);

	}

	public Invoice generateInvoice(ReportRequestDTO reportRequestDto, ApplyOneShotChargeInstanceRequestDto oneShotChargeDto)
			throws IngenicoBusinessException {

		GenerateInvoiceRequestDto invoiceRequestDto = new GenerateInvoiceRequestDto();
		invoiceRequestDto.setTargetType(BillingEntityTypeEnum.BILLINGACCOUNT.toString());
		String billingAccountCode = reportRequestDto.getCustomerId();
		invoiceRequestDto.setTargetCode(billingAccountCode);
		// the invoicing date is the operation date; transactions up to the next day are included
		Date dateDuJour = oneShotChargeDto.getOperationDate();
		// The last transaction date is the day after the operation date, so transactions dated on
		// the operation day itself are included.
		Date dateDemain = DateUtils.addDay(dateDuJour);
		invoiceRequestDto.setInvoicingDate(dateDuJour);
		invoiceRequestDto.setLastTransactionDate(dateDemain);
		invoiceRequestDto.setGenerateXML(false);
		invoiceRequestDto.setGeneratePDF(false);
		invoiceRequestDto.setGenerateAO(false);

		List<GenerateInvoiceResultDto> invoicesResult;
		try {
			invoicesResult = invoiceApi.generateInvoice(invoiceRequestDto);
		} catch (Exception e) {
			String errorMessage = "Unable to generate invoice for Billing Account :  " + billingAccountCode;
			logger.log(Level.SEVERE, errorMessage);
			throw new IngenicoBusinessException(errorMessage);
		}
		// An empty result gives null, not an exception, so callers must check for null.
		if (invoicesResult.isEmpty()) {
			return null;
		}

		// When several invoices are generated, only the first one is returned.
		Long invoiceId = invoicesResult.get(0).getInvoiceId();
		return invoiceService.findById(invoiceId);
	}

	public List<Long> getInvoiceByOfferAndPeriod(String client, String offer, String period) {
		try {
			List<Number> list;
			// Always false here, so the debug query is never run.
			boolean debug = false;
			if (debug) {
				list = getEntityManager().createNativeQuery(DEBUG_FIND_INVOICE_ONE_OFFER)
						.getResultList();
				return list.stream().map(Number::longValue)
						.collect(Collectors.toList());
			}
			list = getEntityManager().createNativeQuery(FIND_INVOICE_BY_OFFER).setParameter("offer", offer).setParameter("client", client)
					.setParameter("periode", period).getResultList();
			// If the conversion fails, the error is printed and thrown to the caller.
			List<Long> result = null;
			try {
				result = list.stream().map(Number::longValue)
						.collect(Collectors.toList());
			}catch (Exception e) {
				System.err.println(e);
				throw e;
			}
			return result;
		} catch (NoResultException ex) {
			return Collections.emptyList();
		}
	}

	public Invoice getInvoiceById(long id) {
		return invoiceService.findById(id);
	}

	// find invoice lines without rels to invoices
	public List<Long> findInvoiceLinesByNotValidatedInvoices() {

		List<Number> list = getEntityManager().createNativeQuery(FIND_INVOICE_LINE_WITHOUT_INVOICE).getResultList();

		// Ids come back from the native query as numbers and are read as Long.
		return list.stream().map(Number::longValue).collect(Collectors.toList());
	}
}
