package org.cyberix.model;

/**
 * The grid operators whose POD numbers are used: Enedis for electricity, GRDF for gas.
 */
public enum PointOfDeliveryGridEnum {
	/**
	 * Declared in the same order as the energy types: electricity first, then gas.
	 */
	ENEDIS, GRDF
}
