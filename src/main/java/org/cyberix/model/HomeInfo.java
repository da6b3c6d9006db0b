package org.cyberix.model;

import java.util.Map;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.cyberix.model.billing.UserAccount;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

import lombok.Getter;
import lombok.Setter;

/**
 * What a customer tells of the home a point of delivery supplies: the consents to read the meter's
 * data, the car charging (car) and, as dated CFs, the housing and its appliances. One per POD and
 * user account.
 */
@Entity
@Table(name = "home_info")
@Getter
@Setter
public class HomeInfo extends BusinessCFEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Lazy, so the user account is only loaded when first read, which needs an open persistence
	 * session.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "user_account_id")
	private UserAccount userAccount;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "point_of_delivery_id")
	private PointOfDelivery pointOfDelivery;

	/**
	 * Primitive booleans, so a new entity starts with all four consents false.
	 */
	@Column(name = "consent_hourly_elec")
	private boolean consentHourlyElec;

	@Column(name = "consent_daily_elec")
	private boolean consentDailyElec;

	@Column(name = "consent_monthly_elec")
	private boolean consentMonthlyElec;

	@Column(name = "consent_maxpower_elec")
	private boolean consentMaxpowerElec;

	/** The car charging, per time slot (BASE, HP, HC…). */
	@JdbcTypeCode(SqlTypes.JSON)
	@Column(name = "car")
	private Map<String, Integer> car;

	/** The car charging as last updated by an order. */
	@JdbcTypeCode(SqlTypes.JSON)
	@Column(name = "car_updated")
	private Map<String, Integer> carUpdated;
}
