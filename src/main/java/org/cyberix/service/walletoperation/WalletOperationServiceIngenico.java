package org.cyberix.service.walletoperation;

import javax.ejb.Stateless;

import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.service.base.PersistenceService;

/**
 * Ingenico queries of the wallet operations.
 */
@Stateless
public class WalletOperationServiceIngenico extends PersistenceService<WalletOperation> {

	/**
	 * The wallet operation of the subscription with the latest operation date, null when it has none.
	 */
	public WalletOperation findLastWalletOperationBySubscription(Subscription subscription) {
		// The id breaks ties between operations with the same operation date, so the same one is
		// returned each time.
		return getEntityManager()
				.createQuery("select wo from WalletOperation wo where wo.subscription = :subscription order by wo.operationDate desc, wo.id desc", WalletOperation.class)
				.setParameter("subscription", subscription).setMaxResults(1).getResultStream().findFirst().orElse(null);
	}
}
