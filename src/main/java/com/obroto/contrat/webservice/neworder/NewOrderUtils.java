package com.obroto.contrat.webservice.neworder;

import org.apache.commons.lang3.StringUtils;

import com.google.gson.JsonElement;

public class NewOrderUtils {

	/**
	 * True when the element is present, not JSON null and its text is not blank.
	 */
	public static boolean isNotBlankJson(JsonElement element) {
		// Gson's getAsString throws for JSON objects and for arrays that do not hold exactly one
		// element.
		return element != null && !element.isJsonNull() && !StringUtils.isBlank(element.getAsString());
	}
}
