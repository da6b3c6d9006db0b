/*
 * Runs batches of decommission, lost and swap requests from a daily report by handing each serial
 * number, or each old/new serial pair, to UnitGemsDailyReportJobBean one at a time. All three
 * methods share the caller's JobExecutionResultImpl counters and report message list, which the
 * unit bean updates per item. Each returns an AsyncResult wrapping a fixed status string.
 */
package org.cyberix.admin.job.gemsdailyreport.async;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

import javax.ejb.AsyncResult;
import javax.ejb.Stateless;
import javax.inject.Inject;

import org.jfree.util.Log;
import org.cyberix.dto.terminal.action.declostswap.DecListSwapDTO;
import org.cyberix.dto.terminal.action.declostswap.DecomissionListSwapDTO;
import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.jobs.JobExecutionResultImpl;

@Stateless
public class AsyncGemsDailyReportJobBean {

	@Inject
	private UnitGemsDailyReportJobBean unitGemsDailyReportJobBean;

	@JpaAmpNewTx
	public Future<String> decomission(List<DecomissionListSwapDTO> decomissionsLists, JobExecutionResultImpl result, List<String> reportMessages, Date eventDate) {
		// The try wraps the whole loop, so an exception from any serial skips every later serial
		// in all lists and adds a single error count and message; an unknown serial does not throw
		// and is counted by the unit bean instead.
		try {
			decomissionsLists.forEach(decomissionListSwapDTO -> {
				decomissionListSwapDTO.getSerialNumbers().forEach(serial -> {
					unitGemsDailyReportJobBean.decomission(serial, result, reportMessages, eventDate);
				});
			});
		} catch (Exception e) {
			Log.error(e.getMessage());
			result.addNbItemsProcessedWithError(1L);
			reportMessages.add(e.getMessage());
		}
		// The status string is returned even after a caught exception, so failures show only
		// through result and reportMessages.
		return new AsyncResult("DECOMMISSION OK");
	}

	@JpaAmpNewTx
	public Future<String> lost(List<DecomissionListSwapDTO> lostLists, JobExecutionResultImpl result, List<String> reportMessages, Date eventDate) {
		try {
			lostLists.forEach(decomissionListSwapDTO -> {
				decomissionListSwapDTO.getSerialNumbers().forEach(serial -> {
					unitGemsDailyReportJobBean.lost(serial, result, reportMessages, eventDate);
				});
			});
		} catch (Exception e) {
			Log.error(e.getMessage());
			result.addNbItemsProcessedWithError(1L);
			reportMessages.add(e.getMessage());
		}
		return new AsyncResult("LOST OK");
	}

	@JpaAmpNewTx
	public Future<String> swap(List<DecListSwapDTO> swapDTOList, JobExecutionResultImpl result, List<String> reportMessages, Date eventDate) {
		try {
			swapDTOList.forEach(swapDTO -> {
				unitGemsDailyReportJobBean.swap(swapDTO.getOldSN(), swapDTO.getNewSN(), result, reportMessages, eventDate);
			});
		} catch (Exception e) {
			Log.error(e.getMessage());
			result.addNbItemsProcessedWithError(1L);
			reportMessages.add(e.getMessage());
		}
		return new AsyncResult("SWAP OK");
	}

}
