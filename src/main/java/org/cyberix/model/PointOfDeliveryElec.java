/*
 * Electricity points of delivery, stored in the shared point of delivery table with pod_type ELEC.
 * The named query finds one by its code, bound to the prmId parameter.
 */
package org.cyberix.model;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.NamedQuery;

import lombok.Getter;
import lombok.Setter;

/**
 * An electricity point of delivery. Its subscribed power is the CF cf_pod_elec_puiss_souscrite.
 */
@Entity
@DiscriminatorValue("ELEC")
@NamedQuery(name = "PointOfDeliveryElec.findByCode", query = "select p from PointOfDeliveryElec p where p.code = :prmId")
@Getter
@Setter
public class PointOfDeliveryElec extends PointOfDelivery {

	private static final long serialVersionUID = 1L;

	/** Whether the POD is a fixed charging post. */
	@Column(name = "fixed_bollard")
	private Boolean fixedBollard;

	/**
	 * These columns belong only to this subtype; in the shared single table they stay null on gas
	 * rows.
	 */
	@Column(name = "circuit_breaker_caliber")
	private String circuitBreakerCaliber;

	@Column(name = "circuit_breaker_current")
	private Long circuitBreakerCurrent;

	@Column(name = "voltage_domain")
	private String voltageDomain;

	@Column(name = "delivery_voltage")
	private String deliveryVoltage;

	@Column(name = "connect_power")
	private Long connectPower;

	@Column(name = "accommodation_type")
	private String accommodationType;
}
