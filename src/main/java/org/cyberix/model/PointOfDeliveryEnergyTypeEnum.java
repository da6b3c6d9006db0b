package org.cyberix.model;

/**
 * The energy a point of delivery delivers: electricity or gas.
 */
public enum PointOfDeliveryEnergyTypeEnum {
	/**
	 * The names match the discriminator values of the two point-of-delivery subclasses.
	 */
	ELEC, GAZ
}
