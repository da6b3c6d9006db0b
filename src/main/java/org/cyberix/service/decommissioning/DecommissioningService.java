/*
 * Both methods only set the status and end date on the given Terminal and save nothing here, so
 * the change reaches the database only if the terminal is managed or the caller saves it.
 */
package org.cyberix.service.decommissioning;

import java.util.Date;

import javax.ejb.Stateless;

import org.cyberix.model.Terminal;

/**
 * Takes terminals out of use: decommissioned or lost at a date.
 */
@Stateless
public class DecommissioningService {

	public static final String DECOMMISSIONED = "DECOMMISSIONED";
	public static final String LOST = "LOST";

	public void decommissionTerminal(Terminal terminal, Date endDate) {
		terminal.setStatus(DECOMMISSIONED);
		terminal.setEndDate(endDate);
	}

	public void lostTerminal(Terminal terminal, Date endDate, String serialNumber) {
		terminal.setStatus(LOST);
		terminal.setEndDate(endDate);
	}
}
