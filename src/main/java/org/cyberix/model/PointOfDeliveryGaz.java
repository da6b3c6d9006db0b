/*
 * Gas points of delivery, stored with pod_type GAZ; it adds no columns of its own.
 */
package org.cyberix.model;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

/**
 * A gas point of delivery.
 */
@Entity
@DiscriminatorValue("GAZ")
public class PointOfDeliveryGaz extends PointOfDelivery {

	private static final long serialVersionUID = 1L;

}
