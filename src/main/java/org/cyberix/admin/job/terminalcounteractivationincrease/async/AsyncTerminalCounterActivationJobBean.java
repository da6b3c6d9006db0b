/*
 * For each subscription id, finds the subscription's last wallet operation and its active terminal
 * ids, then calls UnitTerminalCounterActivationJobBean once per terminal with that operation's
 * date and the shared result. Returns an AsyncResult holding "OK".
 */
package org.cyberix.admin.job.terminalcounteractivationincrease.async;

import java.util.List;
import java.util.concurrent.Future;

import javax.ejb.AsyncResult;
import javax.ejb.Stateless;
import javax.inject.Inject;

import org.jfree.util.Log;
import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.terminal.TerminalService;
import org.cyberix.service.walletoperation.WalletOperationServiceIngenico;

@Stateless
public class AsyncTerminalCounterActivationJobBean {

	@Inject
	private UnitTerminalCounterActivationJobBean unitTerminalCounterActivationJobBean;
	@Inject
	private TerminalService terminalService;
	@Inject
	private WalletOperationServiceIngenico walletOperationServiceIngenico;
	@Inject
	private SubscriptionService subscriptionService;

	@JpaAmpNewTx
	public Future<String> launchAndForget(List<Long> subscriptionIds, JobExecutionResultImpl result) {
		for (Long id : subscriptionIds) {
			// The try sits inside the subscription loop, so an exception counts one error for that
			// subscription, adds its message to the report and skips its remaining terminals, and
			// the loop moves on to the next id.
			try {
				Subscription subscription = subscriptionService.findById(id);
				WalletOperation lastWo = walletOperationServiceIngenico.findLastWalletOperationBySubscription(subscription);
				List<Long> terminalIdList = terminalService.findActiveTerminalsBySubscription(id);
				for (Long terminalId : terminalIdList) {
					// Every terminal of one subscription gets the same date, taken from the
					// subscription's latest wallet operation.
					unitTerminalCounterActivationJobBean.execute(terminalId, lastWo.getOperationDate(), result);
				}
			} catch (Exception e) {
				Log.error(e.getMessage());
				result.addNbItemsProcessedWithError(1);
				result.addReport(e.getMessage());
			}
		}
		return new AsyncResult<>("OK");
	}
}
