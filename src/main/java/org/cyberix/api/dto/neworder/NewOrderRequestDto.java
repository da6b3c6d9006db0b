/*
 * Models a new order body as params, which holds four free-form sections (customer, billing,
 * payment and an optional co-holder) plus a list of lines. Each line has its own pod, homeInfo and
 * contrat sections. Because the sections are plain maps, binding accepts any keys, and the schema
 * descriptions are the only place that lists the expected ones.
 */
package org.cyberix.api.dto.neworder;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The body of a new order: the customer, billing and payment of the order and its lines.
 */
@Getter
@Setter
@Schema(description = "New energy order")
public class NewOrderRequestDto {

    /**
     * With default Jackson naming, the whole body sits under a params key.
     */
    private Params params;

    @Getter
    @Setter
    public static class Params {
        @Schema(description = "ref, isCompany, category, codeSeller, name{title, firstName, lastName, companyName}, contactInformation{email, mobile, phone}, address{address1, zipCode, city, country}, customerAccount{code…}…")
        private Map<String, Object> customer;
        @Schema(description = "referenceDay, billingCycle, address{address1, zipCode, city, country}, billingAccount{code…}…")
        private Map<String, Object> billing;
        @Schema(description = "type, paymentDay, ownername, dueDateDelay, directdebit{iban, mandate_date, mandate_reference} or creditcard{card_number, card_type, year_expiration, month_expiration}")
        private Map<String, Object> payment;
        @Schema(description = "Optional co-holder: name{title}")
        private Map<String, Object> cotitulaire;
        /**
         * Unlike the sections, each entry of lines is bound as a typed Line holding its three
         * maps.
         */
        private List<Line> lines;
    }

    @Getter
    @Setter
    public static class Line {
        @Schema(description = "podNumber, energyType (ELEC, GAZ), grid, addressStreet, zipCode, city, country and the meter's data")
        private Map<String, Object> pod;
        @Schema(description = "consentHourly, consentDaily, consentMonthly, consentMaxpower, car{slot: value} and the housing's data")
        private Map<String, Object> homeInfo;
        @Schema(description = "offer, offerVersion, profil, reqStartDate, requestedOptionTarifaire, product[{code, quantity, deliveryDate, attribute[]}], customFields[], userAccount{code}…")
        private Map<String, Object> contrat;
    }
}
