/*
 * Holds one account's sales, company, party and vendor codes with their descriptions, its currency
 * and its subscriptions. Lombok generates accessors, equals, hashCode and toString, and its
 * chained setters return this so calls can be strung together.
 */
package org.cyberix.dto.automation;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode
@Accessors(chain = true)
@ToString
public class AccountDTO {

	private String salesOrg;

	private String companyCode;

	private String payer;

	private String descriptionPayer;

	private String billTo;

	private String descriptionBillTo;

	private String soldTo;

	private String descriptionSoldTo;

	private String vendor;

	private String descriptionVendor;

	private String currency;

	/**
	 * The list takes part in the generated equals and hashCode, so accounts with different
	 * subscriptions are not equal.
	 */
	private List<SubscriptionDTO> subscriptions;
}
