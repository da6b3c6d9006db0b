package org.cyberix;

import java.util.Date;

import lombok.Data;

/**
 * A request to modify the contract of a subscription at its point of delivery: the requested
 * values, each optional, and the date wanted for the change.
 */
@Data
public class VeModifyOrderDto {

    /**
     * A Long rather than a primitive long, so an absent value stays null instead of defaulting to
     * zero.
     */
    private String subscriptionCode;

    private String podCode;

    private Long requestedPuissanceSouscrite;

    private String requestedFta;

    private String requestedOptionTarifaire;

    private String requestedCalendrierFournisseur;

    private Date requestedDate;
}
