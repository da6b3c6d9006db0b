package org.cyberix.service;

import javax.ejb.Stateless;

import org.cyberix.model.PointOfDeliveryElec;
import org.cyberix.service.base.BusinessService;

/**
 * Persistence of the electricity points of delivery.
 */
@Stateless
public class PointOfDeliveryElecService extends BusinessService<PointOfDeliveryElec> {

}
