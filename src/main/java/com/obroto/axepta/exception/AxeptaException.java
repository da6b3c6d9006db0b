package com.obroto.axepta.exception;

/**
 * Failure of an Axepta card-payment step, such as the decryption of a received file.
 */
public class AxeptaException extends Exception {

	private static final long serialVersionUID = 1L;

	public AxeptaException(String message) {
		super(message);
	}

	/**
	 * Keeps the original failure as the cause so it appears in the logged stack trace.
	 */
	public AxeptaException(String message, Throwable cause) {
		super(message, cause);
	}
}
