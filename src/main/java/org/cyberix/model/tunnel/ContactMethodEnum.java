package org.cyberix.model.tunnel;

/**
 * Contact method between the customer and the system
 * */
public enum ContactMethodEnum {
	
	/**
	 * Reordering these constants changes their ordinal() values and compareTo results.
	 */
	EMAIL,
	SMS;
	
}
