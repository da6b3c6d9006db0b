package org.cyberix.model.tunnel;

/** Places where custom fields can be displayed */
public enum CustomEnum {
	/**
	 * Declaration order is the iteration order that values() returns.
	 */
	HEADER,
	BODY,
	FOOTER;
}
