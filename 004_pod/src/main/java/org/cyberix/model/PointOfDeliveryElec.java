package org.cyberix.model;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.NamedQuery;

/**
 * An electricity point of delivery. Its subscribed power is the CF cf_pod_elec_puiss_souscrite.
 */
@Entity
@DiscriminatorValue("ELEC")
@NamedQuery(name = "PointOfDeliveryElec.findByCode", query = "select p from PointOfDeliveryElec p where p.code = :prmId")
public class PointOfDeliveryElec extends PointOfDelivery {

	private static final long serialVersionUID = 1L;

}
