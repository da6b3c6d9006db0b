package org.cyberix.model;

import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import org.cyberix.model.billing.Subscription;

import lombok.Getter;
import lombok.Setter;

/**
 * A payment terminal of a subscription, known by its serial number.
 */
@Entity
@Table(name = "ing_terminal")
@Getter
@Setter
public class Terminal extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * This is the status of a new terminal. Status is free text, so other values are not checked.
     */
    public static final String ACTIVE = "ACTIVE";

    @Column(name = "serial_number")
    private String serialNumber;

    @Column(name = "product_number")
    private String productNumber;

    /**
     * Loaded lazily, so reading the subscription outside an open persistence context may fail.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    /** ACTIVE while in use, then DECOMMISSIONED or LOST. */
    @Column(name = "status")
    private String status = ACTIVE;

    /**
     * These timestamps keep the time of day as well as the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "activation_date")
    private Date activationDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_connection_date")
    private Date lastConnectionDate;

    /** When the terminal was decommissioned or lost. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "end_date")
    private Date endDate;

    /** The number of activity dates the terminal was counted active on, the last one in activationCounterDate. */
    @Column(name = "activation_counter")
    private int activationCounter;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "activation_counter_date")
    private Date activationCounterDate;
}
