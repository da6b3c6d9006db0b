/*
 * Raises a terminal's activation counter at most once per activity date, in a new transaction for
 * each call. The date stored on the terminal is what turns a second call with the same date into a
 * no-op.
 */
package org.cyberix.admin.job.terminalcounteractivationincrease.async;

import java.util.Date;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.Terminal;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.service.terminal.TerminalService;

@Stateless
public class UnitTerminalCounterActivationJobBean {

	@Inject
	private TerminalService terminalService;

	/**
	 * Increases the activation counter of a terminal for an activity date, once per date, and counts it.
	 */
	@JpaAmpNewTx
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void execute(Long terminalId, Date activityDate, JobExecutionResultImpl result) {
		Terminal terminal = terminalService.findById(terminalId);
		// Date.equals compares exact milliseconds, so a null stored date always differs. For
		// example, a counter of 4 stored with date D stays at 4 for D, but becomes 5 with date E
		// when called with E.
		if (!activityDate.equals(terminal.getActivationCounterDate())) {
			terminal.setActivationCounter(terminal.getActivationCounter() + 1);
			terminal.setActivationCounterDate(activityDate);
			result.addNbItemsCorrectlyProcessed(1);
		}
	}
}
