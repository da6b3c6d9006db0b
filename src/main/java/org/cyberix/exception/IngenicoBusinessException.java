package org.cyberix.exception;

import org.cyberix.admin.exception.BusinessException;

/**
 * A business error of the Ingenico customisation; its message may hold "{}" placeholders, filled in order by the
 * parameters.
 */
public class IngenicoBusinessException extends BusinessException {

	private static final long serialVersionUID = 1L;

	public IngenicoBusinessException(String message) {
		super(message);
	}

	public IngenicoBusinessException(String message, String[] parameters) {
		super(format(message, parameters));
	}

	/**
	 * Each parameter fills the next "{}" in turn, so "Bad {} for {}" with ["x", "y"] gives "Bad x
	 * for y". Extra parameters are dropped and unfilled placeholders stay. A null parameter
	 * becomes "null", and a null array throws.
	 */
	private static String format(String message, String[] parameters) {
		for (String parameter : parameters) {
			// quoteReplacement keeps "$" and "\" in a parameter literal instead of reading them as
			// group references.
			message = message.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(parameter)));
		}
		return message;
	}
}
