package org.cyberix.service;

import jakarta.ejb.Stateless;

import org.cyberix.model.PointOfDeliveryGaz;
import org.cyberix.service.base.BusinessService;

/**
 * Persistence of the gas points of delivery.
 */
@Stateless
public class PointOfDeliveryGazService extends BusinessService<PointOfDeliveryGaz> {

}
