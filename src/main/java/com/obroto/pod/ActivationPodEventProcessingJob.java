/*
 * Matches pending contract pod events of nature PMES, MES or CFNE from the ct_pod_event custom
 * table to open ADD order items with the same pod code. execute stores the job result in a field,
 * lists the pending events, and for each event with a pod code runs a native query whose rows go
 * to processActivationOrderItem. When exactly one item matches, the item is linked to the event,
 * takes the event date as its planned date, and the event is marked Traité. When no item or
 * several items match, the event is rejected with an error code and message. A failure on one
 * event is reported and the loop goes on.
 */
package com.obroto.pod;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.commons.utils.EjbUtils;
import org.cyberix.model.crm.EntityReferenceWrapper;
import org.cyberix.model.customEntities.CustomEntityInstance;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;
import org.cyberix.model.order.OrderItem;
import org.cyberix.service.custom.CustomTableService;
import org.cyberix.service.job.Job;
import org.cyberix.service.order.OrderItemService;

@Stateless
public class ActivationPodEventProcessingJob extends Job {

	/* TAG */
	private static final String CT_POD_EVENT_TABLE = "ct_pod_event";
	/**
	 * Event column holding the pod code, bound as p_pod_code to find the order items of that pod.
	 */
	private static final String CF_PEVENT_EXT_ID_FIELD = "cf_pevent_ext_id";
	private static final String CF_PEVENT_STATUT_CORE_FIELD = "cf_pevent_statut_core";
	/**
	 * Status of waiting events; only these are listed, and an event keeps it until it is processed
	 * or rejected.
	 */
	private static final String A_TRAITER = "A traiter";
	private static final String CONTRAT = "CONTRAT";
	private static final String PMES = "PMES";
	private static final String MES = "MES";
	private static final String CFNE = "CFNE";
	private static final String ID = "id";
	private static final String IN_LIST_CF_PEVENT_EVENT_NATURE = "inList cf_pevent_event_nature";
	private static final String IN_LIST_CF_PEVENT_EVENT_TYPE = "inList cf_pevent_event_type";
	private static final String P_POD_CODE = "p_pod_code";
	private static final String THERE_WAS_AN_ERROR_DURING_ORDER_ITEM_PROCESSING_PHASE = "there was an error during orderItem Processing phase";

	/**
	 * Reads the pod code from the first element of cf_orderit_pod_id inside the JSON cf_values. It
	 * skips items whose cf_orderit_podevent already has a code, so an item linked by an earlier
	 * event is not matched again. Two rows are enough to tell none, one and several apart.
	 */
	private static final String GET_ORDER_ITEMS_BY_POD =

			  "select oi.* from ord_order_item oi " 
			+ " where oi.action='ADD' and oi.status not in ('COMPLETED','CANCELLED') "
			+ " and cast(oi.cf_values as json)#>>'{cf_orderit_pod_id,0,entity,code}' = :" + P_POD_CODE + " and "
			+ " cast(oi.cf_values as json)#>>'{cf_orderit_podevent,0,entity,code}' is null " 
			+ "   limit 2";

	private static final String CF_PEVENT_STATUT_CORE = "cf_pevent_statut_core";	
	private static final String TRAITÉ = "Traité";

	/**
	 * 101 is used when no open item matches the pod, 102 when more than one does.
	 */
	private static final String ERR_PODEVENT_101 = "ERR_PODEVENT_101";
	private static final String ERR_PODEVENT_102 = "ERR_PODEVENT_102";

	/* CF */
	private static final String CF_PEVENT_EVENT_DATE = "cf_pevent_event_date";
	private static final String CF_ORDERIT_PLANNED_DATE = "cf_orderit_planned_date";
	private static final String CF_ORDERIT_PODEVENT = "cf_orderit_podevent";

	private static final String CF_PEVENT_ERR_CODE = "cf_pevent_err_code";
	private static final String CF_PEVENT_ERR_MESSAGE = "cf_pevent_err_message";

	private static final String EQUAL_QUOTE = "='";
	private static final String UPDATE_CT_POD_EVENT_PART_1 = "update " + CT_POD_EVENT_TABLE + " set ";
	private static final String REJECT_POD_EVENT_QUERY_PART_3 = "' where id=";
	private static final String REJECT_POD_EVENT_QUERY_PART_2 = "', "+CF_PEVENT_ERR_MESSAGE+"='";
	private static final String REJECT_POD_EVENT_QUERY_PART_1 = "update ct_pod_event set " + CF_PEVENT_STATUT_CORE
			+ "='Traitement en rejet', " + CF_PEVENT_ERR_CODE + "='";

	/**
	 * Services are fetched by their simple class name through EjbUtils when the bean is built, not
	 * injected.
	 */
	private final CustomTableService customTableService = (CustomTableService) EjbUtils
			.getServiceInterface(CustomTableService.class.getSimpleName());

	private final OrderItemService orderItemService = (OrderItemService) EjbUtils
			.getServiceInterface(OrderItemService.class.getSimpleName());
	/**
	 * Set at the start of each execute call and read by the helper methods, so they only work once
	 * execute has assigned it.
	 */
	private JobExecutionResultImpl jobExecutionResult;

	@Override
	protected JobExecutionResultImpl execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) throws BusinessException {
		this.jobExecutionResult = jobExecutionResult;
		List<Map<String, Object>> podEvents = getPodEventWithStatusToProcess();
		// An empty or null list returns the result unchanged.
		if (CollectionUtils.isNotEmpty(podEvents)) {
			podEvents.stream().forEach(podEvent -> {
				// Events without a pod code are skipped and keep their current status, so they are
				// listed again on the next run.
				final String podCode = (String) podEvent.getOrDefault(CF_PEVENT_EXT_ID_FIELD, null);
				if (StringUtils.isNotBlank(podCode)) {
					// Any exception from the query or from processing this event records one
					// generic error and report line, then the loop moves on to the next event.
					try {
						final List<OrderItem> orderItems = orderItemService.getEntityManager().createNativeQuery(
								GET_ORDER_ITEMS_BY_POD, OrderItem.class).setParameter(P_POD_CODE, podCode).getResultList();
						processActivationOrderItem(podEvent, podCode, orderItems);
					} catch (Exception e) {
						jobExecutionResult.registerError(THERE_WAS_AN_ERROR_DURING_ORDER_ITEM_PROCESSING_PHASE);
						jobExecutionResult.addReport(THERE_WAS_AN_ERROR_DURING_ORDER_ITEM_PROCESSING_PHASE);
					}
				}
			});
		}
		return jobExecutionResult;
	}

	private void processActivationOrderItem(Map<String, Object> podEvent, String podCode,
			List<OrderItem> orderItems) {
		// The id becomes a Long through its string form; a missing id throws and ends in execute's
		// catch.
		final Long podEventId = Long.valueOf(podEvent.get(ID).toString());
		// Branches on the match count, which the query caps at 2: 0 gives ERR_PODEVENT_101, 2
		// gives ERR_PODEVENT_102, and 1 links the item.
		if (CollectionUtils.isEmpty(orderItems)) {
			rejectPodEvent(podEventId.toString(), ERR_PODEVENT_101,
					AUCUNE_COMMANDE_EN_ATTENTE_POUR_LA_MES + podEventId);
		} else if (orderItems.size() > 1) {
			rejectPodEvent(podEventId.toString(), ERR_PODEVENT_102,
					PLUSIEURS_COMMANDES_EN_ATTENTE_POUR_LA_MES + podEventId);
		} else {
			final OrderItem orderItem = orderItems.get(0);
			// The item is saved before the event status changes, so a failed save leaves the event
			// A traiter for the next run.
			orderItem.setCfValue(CF_ORDERIT_PODEVENT, new EntityReferenceWrapper(CustomEntityInstance.class.getName(), null, podEventId.toString()));
			orderItem.setCfValue(CF_ORDERIT_PLANNED_DATE, podEvent.get(CF_PEVENT_EVENT_DATE));
			orderItemService.updateNoCheck(orderItem);
			unitUpdatePodEvent(podEventId.toString(), CF_PEVENT_STATUT_CORE, TRAITÉ);
			jobExecutionResult.registerSucces();
		}
	}

	private static final String PLUSIEURS_COMMANDES_EN_ATTENTE_POUR_LA_MES = "Plusieurs commandes en attente pour la mise en service , podEventId   ";
	private static final String AUCUNE_COMMANDE_EN_ATTENTE_POUR_LA_MES = "Aucune commande en attente pour la mise en service , podEventId  ";

	/**
	 * Sets the event to Traitement en rejet with the code and message through the custom table
	 * service, keyed by the numeric id, then records both the code and the message as job errors.
	 * Example: event 42 with no match gets ERR_PODEVENT_101 and a message ending in podEventId
	 * 42.
	 */
	private void rejectPodEvent(String podEventIdAsString, String errorCode, String message) {
		final String query = REJECT_POD_EVENT_QUERY_PART_1 + errorCode + REJECT_POD_EVENT_QUERY_PART_2 + message
				+ REJECT_POD_EVENT_QUERY_PART_3 + podEventIdAsString;
		Map<String, Object> elemUpdate = new HashMap<>();
		elemUpdate.put(CF_PEVENT_STATUT_CORE_FIELD, "Traitement en rejet");
		elemUpdate.put(CF_PEVENT_ERR_CODE, errorCode);
		elemUpdate.put(CF_PEVENT_ERR_MESSAGE, message);
		elemUpdate.put(ID, Long.valueOf(podEventIdAsString));
		this.customTableService.update(CT_POD_EVENT_TABLE, elemUpdate);
		jobExecutionResult.registerError(errorCode);
		jobExecutionResult.registerError(message);
	}

	/**
	 * Writes one column of one event row; here it only sets the status to Traité.
	 */
	private void unitUpdatePodEvent(String podEventIdAsString, String col, String value) {
		this.customTableService.updateValue(CT_POD_EVENT_TABLE, Long.valueOf(podEventIdAsString), col, value);
	}

	public JobCategoryEnum getJobCategory() {
		return CyberixJobCategoryEnum.MEDIATION;
	}

	/**
	 * Lists events whose status is A traiter, whose type is CONTRAT and whose nature is PMES, MES
	 * or CFNE; the inList keys carry the allowed values as lists.
	 */
	private List<Map<String, Object>> getPodEventWithStatusToProcess() {
		Map<String, Object> filters = new HashMap<>();
		filters.put("cf_pevent_statut_core", A_TRAITER);
		filters.put(IN_LIST_CF_PEVENT_EVENT_TYPE, Arrays.asList(CONTRAT));
		filters.put(IN_LIST_CF_PEVENT_EVENT_NATURE, Arrays.asList(PMES, MES, CFNE));
		PaginationConfiguration paginationConfiguration = new PaginationConfiguration(filters);
		return this.customTableService.list(CT_POD_EVENT_TABLE, paginationConfiguration);
	}

}
