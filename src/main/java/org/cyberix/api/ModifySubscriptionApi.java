/*
 * Checks a modification request in a fixed order and answers FAIL at the first check that fails,
 * before anything is written. The order is subscription code, POD code, subscription existence,
 * ACTIVE status, then POD existence. Only after all checks pass does it persist an order, build
 * its code from the order's id, and attach one item. That item points at the subscription, the
 * subscription's user account and the POD, and carries each requested value that was sent.
 */
package org.cyberix.api;

import jakarta.ejb.Stateless;
import jakarta.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.VeModifyOrderDto;
import org.cyberix.api.dto.ActionStatus;
import org.cyberix.api.dto.ActionStatusEnum;
import org.cyberix.model.PointOfDeliveryElec;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.SubscriptionStatusEnum;
import org.cyberix.model.crm.EntityReferenceWrapper;
import org.cyberix.model.order.Order;
import org.cyberix.model.order.OrderItem;
import org.cyberix.service.PointOfDeliveryElecService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.order.OrderItemService;
import org.cyberix.service.order.OrderService;

/**
 * Records a contract modification: an order with one open MODIFY order item on the subscription,
 * naming its point of delivery and carrying the requested values. The modification POD event job
 * links the grid's event of that POD to this item.
 */
@Stateless
public class ModifySubscriptionApi extends BaseApi {

	private static final String MODIFY = "MODIFY";

	@Inject
	private SubscriptionService subscriptionService;

	@Inject
	private PointOfDeliveryElecService pointOfDeliveryElecService;

	@Inject
	private OrderService orderService;

	@Inject
	private OrderItemService orderItemService;

	/**
	 * Answers SUCCESS with the order's code, or FAIL with the reason when the subscription or the
	 * POD is missing, unknown, or the subscription is not active.
	 */
	public ActionStatus modifyOrder(VeModifyOrderDto postData) {
		// A null body fails with the same message as a blank subscription code.
		if (postData == null || StringUtils.isBlank(postData.getSubscriptionCode())) {
			return new ActionStatus(ActionStatusEnum.FAIL, "Missing parameter subscriptionCode");
		}
		if (StringUtils.isBlank(postData.getPodCode())) {
			return new ActionStatus(ActionStatusEnum.FAIL, "Missing parameter podCode");
		}
		Subscription subscription = subscriptionService.findByCode(postData.getSubscriptionCode());
		if (subscription == null) {
			return new ActionStatus(ActionStatusEnum.FAIL, "Unknown subscription " + postData.getSubscriptionCode());
		}
		if (subscription.getStatus() != SubscriptionStatusEnum.ACTIVE) {
			return new ActionStatus(ActionStatusEnum.FAIL, "Subscription " + subscription.getCode() + " is not active");
		}
		PointOfDeliveryElec pod = pointOfDeliveryElecService.findByCode(postData.getPodCode());
		if (pod == null) {
			return new ActionStatus(ActionStatusEnum.FAIL, "Unknown point of delivery " + postData.getPodCode());
		}

		// The order is created first because its code is built from the id it has after creation.
		// For example, id 42 gives VE-MODIFY-42 and an item code of VE-MODIFY-42-1.
		Order order = new Order();
		orderService.create(order);
		order.setCode("VE-MODIFY-" + order.getId());

		OrderItem orderItem = new OrderItem();
		orderItem.setCode(order.getCode() + "-1");
		orderItem.setOrder(order);
		orderItem.setAction(MODIFY);
		orderItem.setSubscription(subscription);
		orderItem.setUserAccount(subscription.getUserAccount());
		// The POD reference is always stored. The requested values below are stored only when they
		// are non-null.
		orderItem.setCfValue("cf_orderit_pod_id", new EntityReferenceWrapper(pod));
		setIfPresent(orderItem, "cf_orderit_requested_puissance_souscrite", postData.getRequestedPuissanceSouscrite());
		setIfPresent(orderItem, "cf_orderit_requested_fta", postData.getRequestedFta());
		setIfPresent(orderItem, "cf_orderit_requested_option_tarifaire", postData.getRequestedOptionTarifaire());
		setIfPresent(orderItem, "cf_orderit_requested_calendrier_fournisseur", postData.getRequestedCalendrierFournisseur());
		setIfPresent(orderItem, "cf_orderit_requested_date", postData.getRequestedDate());
		orderItemService.create(orderItem);
		// The item already points to its order; adding it here keeps the order's own list in step.
		order.getOrderItems().add(orderItem);

		// The order code is returned both as the message and as the entity code.
		ActionStatus status = new ActionStatus(ActionStatusEnum.SUCCESS, order.getCode());
		status.setEntityCode(order.getCode());
		return status;
	}

	/**
	 * A null value is skipped, so an unsent field leaves no custom field on the item. An empty
	 * string is not null and is stored.
	 */
	private static void setIfPresent(OrderItem orderItem, String cfCode, Object value) {
		if (value != null) {
			orderItem.setCfValue(cfCode, value);
		}
	}
}
