/*
 * Cancels the order item that a workflow instance refers to, then the order that contains it.
 * execute reads the workflow instance from the context key WF_INS_EXT and loads the order item by
 * the instance's entity id, fetching its userAccount with it. annuleCommande then sets the item
 * and its order to CANCELLED, giving the order RETRATCTATION as its status message. Without a
 * WF_INS_EXT entry nothing changes, and any failure comes out as a BusinessException.
 */
package com.obroto.contrat.workflow.activation.multisite;

import java.util.Arrays;
import java.util.Map;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.WorkflowInstanceExt;
import org.cyberix.model.generic.wf.WorkflowInstance;
import org.cyberix.model.order.Order;
import org.cyberix.model.order.OrderItem;
import org.cyberix.model.order.OrderStatusEnum;
import org.cyberix.service.order.OrderItemService;
import org.cyberix.service.order.OrderService;
import org.cyberix.service.script.Script;

public class AnnulerCommandeMSScript extends Script {

	/**
	 * serial version uid
	 */
	private static final long serialVersionUID = 1L;
	private static final String RETRATCTATION = "Retratctation";
	private OrderItemService orderItemService = (OrderItemService) getServiceInterface(OrderItemService.class.getSimpleName());
	private OrderService orderService = (OrderService) getServiceInterface(OrderService.class.getSimpleName());

	@Override
	public void execute(Map<String, Object> context) throws BusinessException {
		try {

			WorkflowInstanceExt wiExt = (WorkflowInstanceExt) context.getOrDefault("WF_INS_EXT", null);
			if (wiExt != null) {
				WorkflowInstance workflowInstance = wiExt.getWorkflowInstance();
				OrderItem orderItem = orderItemService.findById(workflowInstance.getEntityInstanceId(),
						Arrays.asList("userAccount"));

				annuleCommande(orderItem);
			}

		} catch (Exception e) {
			// Exceptions from annuleCommande are already BusinessExceptions, so here they are
			// wrapped a second time.
			throw new BusinessException(e.getMessage(), e);
		}

	}

	private void annuleCommande(OrderItem orderItem) {
		try {

			orderItem.setStatus(OrderStatusEnum.CANCELLED);
			orderItemService.updateNoCheck(orderItem);
			// The flush writes the item's cancelled status to the database before the order is
			// fetched again and updated.
			orderItemService.getEntityManager().flush();

			Order order = orderItem.getOrder();
			order = orderService.findById(order.getId(),true);
			order.setStatus(OrderStatusEnum.CANCELLED);
			order.setStatusMessage(RETRATCTATION);
			orderService.updateNoCheck(order);
			orderService.getEntityManager().flush();

		} catch (Exception e) {
			throw new BusinessException(e.getLocalizedMessage(), e);
		}
	}

}
