package org.cyberix.model;

import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.Table;

/**
 * A point of delivery of energy. Its code is the grid's POD number; the kinds of energy share the
 * table, told apart by their type.
 */
@Entity
@Table(name = "point_of_delivery")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "pod_type")
public abstract class PointOfDelivery extends BusinessCFEntity {

	private static final long serialVersionUID = 1L;

}
