/*
 * Resolves pending contract or technical pod events of nature MCF or MCT against open MODIFY order
 * items with the same pod code whose subscription is not closed. execute stores the job result in
 * a field, lists the pending events, and for each event with a pod code runs a native query whose
 * rows go to processModificationOrderItem. One match links the item to the event and marks the
 * event Traité, and several matches reject it. With no match, the pod is checked: an MCT event
 * whose subscribed power already equals the pod's is accepted, and the others are rejected. Status
 * changes are written as native SQL updates through the custom table service's entity manager.
 */
package com.obroto.pod;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.commons.utils.EjbUtils;
import org.cyberix.model.PointOfDeliveryElec;
import org.cyberix.model.crm.EntityReferenceWrapper;
import org.cyberix.model.customEntities.CustomEntityInstance;
import org.cyberix.model.jobs.JobCategoryEnum;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.jobs.CyberixJobCategoryEnum;
import org.cyberix.model.order.OrderItem;
import org.cyberix.service.PointOfDeliveryElecService;
import org.cyberix.service.custom.CustomTableService;
import org.cyberix.service.job.Job;
import org.cyberix.service.order.OrderItemService;

@Stateless
public class ModificationPodEventProcessingJob extends Job {

	/* TAG */
	private static final String EQUAL_QUOTE = "='";

	/**
	 * Named query used by getPod; it takes the pod code as parameter prmId.
	 */
	private static final String POINT_OF_DELIVERY_ELEC_FIND_BY_CODE = "PointOfDeliveryElec.findByCode";

	private static final String UPDATE_CT_POD_EVENT_PART_1 = "update ct_pod_event set ";
	private static final String REJECT_POD_EVENT_QUERY_PART_3 = "' where id=";
	private static final String REJECT_POD_EVENT_QUERY_PART_2 = "', cf_pevent_err_message='";
	/**
	 * rejectPodEvent joins these as PART_1 + code + PART_2 + message + PART_3 + id; PART_3 also
	 * closes the single-column update in unitUpdatePodEvent.
	 */
	private static final String REJECT_POD_EVENT_QUERY_PART_1 = "update ct_pod_event set cf_pevent_statut_core='Traitement en rejet', cf_pevent_err_code='";
	private static final String PRM_ID = "prmId";
	private static final String IN_LIST_CF_PEVENT_EVENT_NATURE = "inList cf_pevent_event_nature";
	private static final String IN_LIST_CF_PEVENT_EVENT_TYPE = "inList cf_pevent_event_type";
	private static final String TECHNIQUE = "TECHNIQUE";
	private static final String CONTRAT = "CONTRAT";
	private static final String A_TRAITER = "A traiter";
	private static final String P_POD_CODE = "p_pod_code";
	private static final String THERE_WAS_AN_ERROR_DURING_ORDER_ITEM_PROCESSING_PHASE = "there was an error during orderItem Processing phase";
	private static final String POINT_OF_DELEVERY_NOT_FOUND = "point of delevery not found ";
	private static final String ID = "id";
	private static final String PLUSIEURS_COMMANDES_EN_ATTENTE_POUR_LA_MODIFICATION_POD_EVENT_ID = "Plusieurs commandes en attente pour la modification, podEventId   ";
	private static final String AUCUNE_COMMANDE_EN_ATTENTE_POUR_LA_MODIFICATION_DU_CALENDRIER_FOURNISSEUR_POD_EVENT_ID = "Aucune commande en attente pour la modification du calendrier fournisseur, podEventId   ";
	/**
	 * MCF and MCT are the only natures listed, and each has its own rejection message when no
	 * order matches.
	 */
	private static final String MCF = "MCF";
	private static final String AUCUNE_COMMANDE_EN_ATTENTE_POUR_LA_MODIFICATION_DE_PS_FTA_POD_EVENT_ID = "Aucune commande en attente pour la modification de PS/FTA, podEventId  ";

	/* CF */
	private static final String CF_PEVENT_EVENT_DATE = "cf_pevent_event_date";
	private static final String CF_ORDERIT_PLANNED_DATE = "cf_orderit_planned_date";
	private static final String CF_ORDERIT_PODEVENT = "cf_orderit_podevent";
	private static final String CF_PEVENT_STATUT_CORE = "cf_pevent_statut_core";
	private static final String TRAITÉ = "Traité";
	/**
	 * Subscribed power on the pod, compared with the event's cf_pevent_puiss_souscrite for MCT
	 * events.
	 */
	private static final String CF_POD_ELEC_PUISS_SOUSCRITE = "cf_pod_elec_puiss_souscrite";
	private static final String MCT = "MCT";
	private static final String CF_PEVENT_EVENT_NATURE = "cf_pevent_event_nature";
	/**
	 * 201 means no open item and nothing already in place; 202 means more than one open item.
	 */
	private static final String ERR_PODEVENT_202 = "ERR_PODEVENT_202";
	private static final String ERR_PODEVENT_201 = "ERR_PODEVENT_201";
	private static final String CT_POD_EVENT_TABLE= "ct_pod_event";
	private static final String CF_PEVENT_EXT_ID_FIELD = "cf_pevent_ext_id";
	private static final String CF_PEVENT_STATUT_CORE_FIELD = "cf_pevent_statut_core";

	/**
	 * Unlike the activation query, there is no condition on cf_orderit_podevent, so an item that
	 * is still open can match again after being linked. Two rows are enough to tell none, one and
	 * several apart.
	 */
	private static final String GET_ORDER_ITEMS_BY_POD =

			"select oi.* from ord_order_item oi " + 
					" join billing_subscription sub on oi.subscription_id=sub.id "
					+ " where oi.action='MODIFY' and oi.status not in ('COMPLETED','CANCELLED') "
					+ "and sub.status != 'CLOSED' "
					+ "and cast(oi.cf_values as json)#>>'{cf_orderit_pod_id,0,entity,code}' = :p_pod_code limit 2";

	/**
	 * Services are looked up by name through EjbUtils when the bean is built.
	 */
	private final CustomTableService customTableService = (CustomTableService) EjbUtils
			.getServiceInterface("CustomTableService");

	private final OrderItemService orderItemService = (OrderItemService) EjbUtils
			.getServiceInterface("OrderItemService");

	private final PointOfDeliveryElecService pointOfDeliveryElecService = (PointOfDeliveryElecService) EjbUtils
			.getServiceInterface("PointOfDeliveryElecService");

	/**
	 * Assigned at the start of each execute call and read by the helpers, so they only work once
	 * execute has run that line.
	 */
	private JobExecutionResultImpl jobExecutionResult;

	@Override
	protected JobExecutionResultImpl execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) throws BusinessException {
		this.jobExecutionResult = jobExecutionResult;
		List<Map<String, Object>> podEvents = getPodEventWithStatusToProcess();
		if (CollectionUtils.isNotEmpty(podEvents)) {
			podEvents.stream().forEach(podEvent -> {
				// Events without a pod code are skipped and stay A traiter, so they come back on
				// the next run.
				final String podCode = (String) podEvent.getOrDefault(CF_PEVENT_EXT_ID_FIELD, null);
				if (StringUtils.isNotBlank(podCode)) {
					// Any exception from the query or from processing this event adds one generic
					// error and report line, then the next event is handled.
					try {
						final List<OrderItem> orderItems = orderItemService.getEntityManager().createNativeQuery(
								GET_ORDER_ITEMS_BY_POD, OrderItem.class).setParameter(P_POD_CODE, podCode).getResultList();
						processModificationOrderItem(podEvent, podCode, orderItems);
					} catch (Exception e) {
						jobExecutionResult.registerError(THERE_WAS_AN_ERROR_DURING_ORDER_ITEM_PROCESSING_PHASE);
						jobExecutionResult.addReport(THERE_WAS_AN_ERROR_DURING_ORDER_ITEM_PROCESSING_PHASE);
					}
				}
			});
		}
		return jobExecutionResult;
	}

	private void processModificationOrderItem(Map<String, Object> podEvent, String podCode,
			List<OrderItem> orderItems) {
		// A missing id throws here and is reported by execute's catch.
		final String podEventIdAsString = podEvent.get(ID).toString();
		if (CollectionUtils.isEmpty(orderItems)) {
			// With no open order, the pod itself decides; if the pod is not found, the event only
			// gets a job error and keeps its status, so it is retried on the next run.
			final PointOfDeliveryElec pointOfDeliveryElec = getPod(podCode);
			if (pointOfDeliveryElec == null) {
				jobExecutionResult.registerError(POINT_OF_DELEVERY_NOT_FOUND + podEvent.get(CF_PEVENT_EXT_ID_FIELD));
				return;
			}
			// The values are compared as strings, so 36 matches 36 but not 36.0. A missing nature
			// or subscribed power on either side throws into execute's catch. A match means the
			// requested power is already set, so the event is closed as Traité.
			if (podEvent.get(CF_PEVENT_EVENT_NATURE).equals(MCT)
					&& pointOfDeliveryElec.getCfValue(CF_POD_ELEC_PUISS_SOUSCRITE).toString()
							.equals(podEvent.get("cf_pevent_puiss_souscrite").toString())) {
				unitUpdatePodEvent(podEventIdAsString, CF_PEVENT_STATUT_CORE, TRAITÉ);
				jobExecutionResult.registerSucces();
			} else {
				// Because only MCF and MCT events are listed, one of these branches applies; both
				// use ERR_PODEVENT_201 with a message for the nature.
				if (podEvent.get(CF_PEVENT_EVENT_NATURE).equals(MCT)) {
					rejectPodEvent(podEventIdAsString, ERR_PODEVENT_201,
							AUCUNE_COMMANDE_EN_ATTENTE_POUR_LA_MODIFICATION_DE_PS_FTA_POD_EVENT_ID + podEventIdAsString);
				} else if (podEvent.get(CF_PEVENT_EVENT_NATURE).equals(MCF)) {
					rejectPodEvent(podEventIdAsString, ERR_PODEVENT_201,
							AUCUNE_COMMANDE_EN_ATTENTE_POUR_LA_MODIFICATION_DU_CALENDRIER_FOURNISSEUR_POD_EVENT_ID
									+ podEventIdAsString);
				}
			}
		} else if (orderItems.size() > 1) {
			rejectPodEvent(podEventIdAsString, ERR_PODEVENT_202,
					PLUSIEURS_COMMANDES_EN_ATTENTE_POUR_LA_MODIFICATION_POD_EVENT_ID + podEventIdAsString);
		} else {
			// The item is saved before the status update, so a failed save leaves the event A
			// traiter.
			final OrderItem orderItem = orderItems.get(0);
			orderItem.setCfValue(CF_ORDERIT_PODEVENT, new EntityReferenceWrapper(CustomEntityInstance.class.getName(), null, podEventIdAsString));
			orderItem.setCfValue(CF_ORDERIT_PLANNED_DATE, podEvent.get(CF_PEVENT_EVENT_DATE));
			orderItemService.updateNoCheck(orderItem);
			unitUpdatePodEvent(podEventIdAsString, CF_PEVENT_STATUT_CORE, TRAITÉ);
			jobExecutionResult.registerSucces();
		}
	}

	/**
	 * Example: id 7 with ERR_PODEVENT_202 gives an update that sets cf_pevent_statut_core to
	 * Traitement en rejet, the code, and a message ending in podEventId   7, where id=7. Both the
	 * code and the message are then recorded as job errors.
	 */
	private void rejectPodEvent(String podEventIdAsString, String errorCode, String message) {
		final String query = REJECT_POD_EVENT_QUERY_PART_1 + errorCode + REJECT_POD_EVENT_QUERY_PART_2 + message
				+ REJECT_POD_EVENT_QUERY_PART_3 + podEventIdAsString;
		this.customTableService.getEntityManager().createNativeQuery(query).executeUpdate();
		jobExecutionResult.registerError(errorCode);
		jobExecutionResult.registerError(message);
	}

	/**
	 * Builds update ct_pod_event set col='value' where id=N, for example
	 * cf_pevent_statut_core='Traité' where id=7, and returns the affected row count, which the
	 * callers ignore.
	 */
	private int unitUpdatePodEvent(String podEventIdAsString, String col, String value) {
		return this.customTableService.getEntityManager()
				.createNativeQuery(
						UPDATE_CT_POD_EVENT_PART_1 + col + EQUAL_QUOTE + value + REJECT_POD_EVENT_QUERY_PART_3 + podEventIdAsString)
				.executeUpdate();
	}

	@Override
	public JobCategoryEnum getJobCategory() {
		return CyberixJobCategoryEnum.MEDIATION;
	}

	/**
	 * getSingleResult throws when no pod or more than one pod has the code; both cases return
	 * null.
	 */
	private PointOfDeliveryElec getPod(String code) {
		EntityManager entityManager = pointOfDeliveryElecService.getEntityManager();
		TypedQuery<PointOfDeliveryElec> typedQuery = entityManager
				.createNamedQuery(POINT_OF_DELIVERY_ELEC_FIND_BY_CODE, PointOfDeliveryElec.class);
		typedQuery.setParameter(PRM_ID, code);
		try {
			return typedQuery.getSingleResult();
		} catch (Exception e) {
		}
		return null;

	}

	/**
	 * Lists events whose status is A traiter, whose type is CONTRAT or TECHNIQUE and whose nature
	 * is MCF or MCT; the inList keys carry the allowed values as lists.
	 */
	private List<Map<String, Object>> getPodEventWithStatusToProcess() {
		Map<String, Object> filters = new HashMap<>();
		filters.put("cf_pevent_statut_core", A_TRAITER);
		filters.put(IN_LIST_CF_PEVENT_EVENT_TYPE, Arrays.asList(CONTRAT, TECHNIQUE));
		filters.put(IN_LIST_CF_PEVENT_EVENT_NATURE, Arrays.asList(MCF, MCT));
		PaginationConfiguration paginationConfiguration = new PaginationConfiguration(filters);
		return this.customTableService.list(CT_POD_EVENT_TABLE, paginationConfiguration);
	}

}
