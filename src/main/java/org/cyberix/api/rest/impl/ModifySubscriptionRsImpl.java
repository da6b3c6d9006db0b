/*
 * Serves the order-change endpoint by passing the posted body unchanged to an injected API service
 * and returning its status as the response.
 */
package org.cyberix.api.rest.impl;

import jakarta.inject.Inject;

import org.cyberix.VeModifyOrderDto;
import org.cyberix.api.ModifySubscriptionApi;
import org.cyberix.api.dto.ActionStatus;
import org.cyberix.api.rest.ModifySubscriptionRs;

public class ModifySubscriptionRsImpl extends BaseRs implements ModifySubscriptionRs{
	
	/**
	 * Set by container injection, because this class never assigns it.
	 */
	@Inject
	private ModifySubscriptionApi modifySubscriptionApi;

	@Override
	public ActionStatus modifyOrder(VeModifyOrderDto postData) {
		return modifySubscriptionApi.modifyOrder(postData);
	}

}
