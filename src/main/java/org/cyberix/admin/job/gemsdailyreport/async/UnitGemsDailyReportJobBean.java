/*
 * Handles one serial number per call for the daily report job: it looks the terminal up by serial,
 * then either records a "Serial doesn’t exist" error in the shared result and message list, or
 * applies the decommission, lost or swap action and counts one success. Each public method is
 * marked REQUIRES_NEW, so when reached through the injected bean reference each item commits or
 * rolls back in its own transaction.
 */
package org.cyberix.admin.job.gemsdailyreport.async;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.Terminal;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.service.decommissioning.DecommissioningService;
import org.cyberix.service.terminal.TerminalService;

@Stateless
public class UnitGemsDailyReportJobBean {

	@Inject
	private DecommissioningService decommissioningService;
	@Inject
	private TerminalService terminalService;

	@JpaAmpNewTx
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void decomission(String serialNumber, JobExecutionResultImpl result, List<String> reportMessages, Date endDate) throws IngenicoBusinessException {
		Terminal terminal = terminalService.findTerminalBySerialNumber(serialNumber);
		// A missing terminal is reported rather than thrown, so the caller's loop goes on with the
		// next serial.
		if (terminal == null) {
			String message = "Decomission FAIL / Serial doesn’t exist [" + serialNumber + "].";
			result.addNbItemsProcessedWithError(1);
			reportMessages.add(message);
		} else {
			decommissioningService.decommissionTerminal(terminal, endDate);
			// After decommissioning, every service instance on the terminal's subscription loses
			// one unit of quantity, e.g. a quantity of 5 becomes 4 for each decommissioned
			// terminal.
			terminal.getSubscription().getServiceInstances().forEach(serviceInstance -> {
				serviceInstance.setQuantity(serviceInstance.getQuantity().subtract(BigDecimal.ONE));
			});
			result.addNbItemsCorrectlyProcessed(1);
		}
	}

	@JpaAmpNewTx
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void lost(String serialNumber, JobExecutionResultImpl result, List<String> reportMessages, Date endDate) throws IngenicoBusinessException {
		Terminal terminal = terminalService.findTerminalBySerialNumber(serialNumber);
		if (terminal == null) {
			String message = "Lost FAIL / Serial doesn’t exist [" + serialNumber + "].";
			result.addNbItemsProcessedWithError(1);
			reportMessages.add(message);
		} else {
			decommissioningService.lostTerminal(terminal, endDate, serialNumber);
			result.addNbItemsCorrectlyProcessed(1);
		}
	}

	@JpaAmpNewTx
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void swap(String oldSN, String newSN, JobExecutionResultImpl result, List<String> reportMessages, Date endDate) throws IngenicoBusinessException {
		Terminal terminal = terminalService.findTerminalBySerialNumber(oldSN);
		if (terminal == null) {
			// Only the old serial is looked up; when it is missing, the message names both serials
			// so the new one that was not applied shows in the report.
			String message = "Swap FAIL / Serial doesn’t exist [" + oldSN + "], NewSN [" + newSN + "] not applyed.";
			result.addNbItemsProcessedWithError(1);
			reportMessages.add(message);
		} else {
			terminalService.swapTerminal(terminal, oldSN, newSN, endDate);
			result.addNbItemsCorrectlyProcessed(1);
		}
	}
}
