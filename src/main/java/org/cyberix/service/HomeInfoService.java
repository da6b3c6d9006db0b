package org.cyberix.service;

import jakarta.ejb.Stateless;

import org.cyberix.model.HomeInfo;
import org.cyberix.service.base.BusinessService;

/**
 * Persistence of the home infos.
 */
@Stateless
public class HomeInfoService extends BusinessService<HomeInfo> {

	/**
	 * The home info of a point of delivery and a user account, null when there is none.
	 */
	public HomeInfo findByPodAndUsAcct(Long podId, Long userAccountId) {
		// If several rows match, setMaxResults(1) keeps one in no set order. If none match, the
		// result is null.
		return getEntityManager().createQuery("select h from HomeInfo h where h.pointOfDelivery.id = :podId and h.userAccount.id = :userAccountId", HomeInfo.class)
				.setParameter("podId", podId).setParameter("userAccountId", userAccountId).setMaxResults(1).getResultStream().findFirst().orElse(null);
	}
}
