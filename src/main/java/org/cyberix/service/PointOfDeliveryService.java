package org.cyberix.service;

import jakarta.ejb.Stateless;

import org.cyberix.model.PointOfDelivery;
import org.cyberix.service.base.BusinessService;

/**
 * Persistence of the points of delivery of any energy.
 */
@Stateless
public class PointOfDeliveryService extends BusinessService<PointOfDelivery> {

}
