package org.cyberix.service.invoice;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import org.cyberix.model.billing.BillingCycle;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.RatedTransaction;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.service.base.CyberixFunctionMapper;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/*the object use to compare between invoice lines with the conditions of two invoice line will be the same are compared with these object
1.	Le montant est identique (PU à 100%)
2.	Le cycle de facturation du contrat est identique
3.	Les dates de services de la période facturée est identique*/

@Getter
@Setter
@ToString
public class InvoiceLineComparatorNonRec {

	/**
	 * Two instances are equal only when all seven fields below match; hashCode uses the same seven
	 * fields, so instances can serve as map keys to group invoice lines.
	 */
	private String hwCode;
	private BigDecimal unitPrice;
	private BillingCycle billingCycle;
	private String contractCode;
	private Date startDate;
	private Date endDate;
	private String material;

	public InvoiceLineComparatorNonRec(InvoiceLine invoiceLine, String contractCode, ServiceInstance serviceInstance, String material) {

		// A null contract code becomes an empty string, so equals can call contractCode.equals
		// without a null check.
		this.contractCode = Objects.toString(contractCode, "");
		this.hwCode = (String) CyberixFunctionMapper.getProductAttributeValue(serviceInstance, "HWCODE");
		this.unitPrice = invoiceLine.getUnitPrice();

		this.billingCycle = invoiceLine.getSubscription().getBillingCycle();

		// Only the first rated transaction gives the service period; a line with no rated
		// transactions fails here, so every line passed in must have at least one.
		this.startDate = invoiceLine.getRatedTransactions().get(0).getStartDate();
		this.endDate = invoiceLine.getRatedTransactions().get(0).getEndDate();

		this.material = material;
	}
	

	@Override
	public boolean equals(Object obj) {
		// Comparing to itself short-cuts to true before any field is read.
		if(obj==this) return true;
		if (!(obj instanceof InvoiceLineComparatorNonRec))return false;
		InvoiceLineComparatorNonRec comp = (InvoiceLineComparatorNonRec)obj;
		// Every field except contractCode is dereferenced directly, so a null hwCode, price,
		// cycle, date or material on this instance makes the comparison throw rather than return
		// false.
		return hwCode.equals(comp.getHwCode()) && 
				unitPrice.equals(comp.getUnitPrice()) && 
				billingCycle.equals(comp.getBillingCycle()) &&
				contractCode.equals(comp.getContractCode()) &&
				startDate.equals(comp.getStartDate()) &&
				endDate.equals(comp.getEndDate())&&
				material.equals(comp.getMaterial());
				
	}

	@Override
	public int hashCode() {
		return Objects.hash(hwCode, unitPrice, billingCycle, contractCode, startDate, endDate, material);
	}
}
