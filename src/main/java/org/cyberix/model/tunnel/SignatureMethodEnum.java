package org.cyberix.model.tunnel;

/**
 * Methods for signing contracts 
 * */
public enum SignatureMethodEnum {

	/**
	 * This is the only constant, so valueOf rejects any other name.
	 */
	YOUSIGN;
	
}
