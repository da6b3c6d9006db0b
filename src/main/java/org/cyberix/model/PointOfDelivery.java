package org.cyberix.model;

import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

/**
 * A point of delivery of energy. Its code is the grid's POD number; the kinds of energy share the
 * table, told apart by their type.
 */
@Entity
@Table(name = "point_of_delivery")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "pod_type")
@Getter
@Setter
public abstract class PointOfDelivery extends BusinessCFEntity {

	private static final long serialVersionUID = 1L;

	/** The grid operator the POD number belongs to. */
	@Enumerated(EnumType.STRING)
	@Column(name = "grid")
	private PointOfDeliveryGridEnum grid;

	/**
	 * Stored by enum name, as is the grid, so renaming a constant leaves saved rows unmatched.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "energy_type")
	private PointOfDeliveryEnergyTypeEnum energyType;

	/** INACTIVE until the order that uses it activates it. */
	@Column(name = "status")
	private String status;

	/**
	 * Full timestamps, so the time of day is kept as well as the date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "validity_start_date")
	private Date validityStartDate;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "validity_end_date")
	private Date validityEndDate;

	/**
	 * The address columns are plain nullable strings, and none is required by the mapping.
	 */
	@Column(name = "address_street")
	private String addressStreet;

	@Column(name = "address_street_num")
	private String addressStreetNum;

	@Column(name = "address_floor")
	private String addressFloor;

	@Column(name = "address_staircase")
	private String addressStaircase;

	@Column(name = "zip_code")
	private String zipCode;

	@Column(name = "city")
	private String city;

	@Column(name = "locality")
	private String locality;

	@Column(name = "country")
	private String country;

	/** The contractual state of the POD at the grid operator. */
	@Column(name = "grid_contract_status")
	private String gridContractStatus;

	/**
	 * Boxed Long, so a missing reading stays NULL rather than 0.
	 */
	@Column(name = "meter_reading")
	private Long meterReading;

	@Column(name = "emergency_number")
	private String emergencyNumber;

	/**
	 * Free text, so any value is stored as given.
	 */
	@Column(name = "statement_periodicity")
	private String statementPeriodicity;

	@Column(name = "residence_client")
	private String residenceClient;
}
