/*
 * Runs generic workflows on business entities. Starting from the workflow instance's current
 * status, it tries that status's outgoing transitions in priority order, checks each condition
 * through a script, runs the action script and moves the instance to the transition's target
 * status, then repeats until the status stops changing or has no outgoing transition. After each
 * transition the outcome is written onto the entity as custom field values: on an OrderItem for
 * the six contract workflow codes, or on a CustomEntityInstance for WF_SEND_IN_BLUE. The script
 * context map is the shared channel: action scripts put lastTransitionStatus, CONTINUE_ON_ERROR
 * and field values into it, and lastTransitionStatus feeds the next condition check. Result fields
 * are versioned by date period so earlier values keep a closed period. Workflows can also be
 * looked up by entity or by target class name.
 */
package org.cyberix.workflow;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.commons.utils.ReflectionUtils;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.model.BusinessEntity;
import org.cyberix.model.DatePeriod;
import org.cyberix.model.WorkflowInstanceExt;
import org.cyberix.model.WorkflowedEntity;
import org.cyberix.model.crm.custom.CustomFieldValue;
import org.cyberix.model.crm.custom.CustomFieldValues;
import org.cyberix.model.customEntities.CustomEntityInstance;
import org.cyberix.model.generic.wf.GWFTransition;
import org.cyberix.model.generic.wf.GenericWorkflow;
import org.cyberix.model.generic.wf.WFStatus;
import org.cyberix.model.generic.wf.WorkflowInstance;
import org.cyberix.model.generic.wf.WorkflowInstanceHistory;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.order.OrderItem;
import org.cyberix.model.scripts.ScriptInstance;
import org.cyberix.service.base.BusinessEntityService;
import org.cyberix.service.base.BusinessService;
import org.cyberix.service.custom.CustomEntityInstanceService;
import org.cyberix.service.generic.wf.CustomWorkflowInstanceService;
import org.cyberix.service.generic.wf.WFStatusService;
import org.cyberix.service.generic.wf.WorkflowInstanceHistoryService;
import org.cyberix.service.order.OrderItemService;
import org.cyberix.service.script.Script;
import org.cyberix.service.script.ScriptInstanceService;
import org.cyberix.service.script.ScriptInterface;

/**
 * Stateless service over GenericWorkflow entities. executeTransition and the register methods take
 * the services they use as arguments, and executeWorkflow passes in its own injected fields.
 */
@Stateless
public class CustomGenericWorkflowService extends BusinessService<GenericWorkflow> {

	/**
	 * Written to the manual-transition fields on success or retry, which blanks them.
	 */
	private static final String EMPTY_STRING = "";

	/**
	 * OK, KO and RETRY are stored in the script-result fields and are also the values of
	 * lastTransitionStatus that executeWorkflow passes to condition scripts.
	 */
	private static final String OK = "OK";

	/**
	 * executeTransition treats a blank lastTransitionStatus like this value when it chooses
	 * registerFailure.
	 */
	private static final String KO = "KO";

	/**
	 * Acted on only when the action script failed and left this value under
	 * LAST_TRANSITION_STATUS, which routes to registerRetry instead of registerFailure.
	 */
	private static final String RETRY = "RETRY";

	/**
	 * Context key an action script may set to Boolean true, so that its error still moves the
	 * instance to the target status and the loop treats the transition as taken; a non-Boolean
	 * value makes isContinueOnError throw ClassCastException.
	 */
	private static final String CONTINUE_ON_ERROR = "CONTINUE_ON_ERROR";

	/**
	 * Context key that is read from the action script's context after it runs and written into a
	 * condition script's context, so a script can replace the OK or KO the loop would record.
	 */
	private static final String LAST_TRANSITION_STATUS = "lastTransitionStatus";

	/**
	 * Workflow code whose entity is a CustomEntityInstance; for every other code the loop reloads
	 * the entity as an OrderItem.
	 */
	private static final String WF_SEND_IN_BLUE = "WF_SendInBlue";
	/**
	 * Custom field codes on the CustomEntityInstance of that workflow. The last-result field is
	 * versioned by period, while the manual-transition field is overwritten.
	 */
	private static final String CF_SENDIB_MANUEL_TRANSITION = "cf_sendib_manual_transition";
	private static final String CF_SENDIB_DERNIER_RESULTAT = "cf_sendib_last_result";	
	private static final String CF_SENDIB_CONTENU_APPEL = "cf_sendib_call_content";
	private static final String CF_SENDIB_REPONSE_APPEL = "cf_sendib_call_return";
	private static final String CF_SENDIB_CODE_RETOUR_APPEL = "cf_sendib_call_return_code";
	private static final String CF_SENDIB_NOMBRE_ESSAI = "cf_sendib_number_of_trials";
	private static final String CF_SENDIB_DATE_HEURE_DEMANDE_ENVOI = "cf_sendib_date_time_send";
	private static final String CF_SENDIB_ID_MESSAGE_SENDINBLUE = "cf_sendib_id_message_sendinblue";

	/**
	 * These six codes share one branch in registerSucces, registerFailure and registerRetry, where
	 * the entity is cast to OrderItem.
	 */
	private static final String WF_ACTIVATION = "WF_Activation";
	private static final String WF_RESILIATION = "WF_Resiliation";
	private static final String WF_MODIFICATION_CONTRAT = "WF_ModificationContrat";

	private static final String WF_RESILIATION_PP = "WF_Resiliation_PP";
	private static final String WF_ACTIVATION_PP = "WF_Activation_PP";
	private static final String WF_MODIFICATION_CONTRAT_PP = "WF_ModificationContrat_PP";

	/**
	 * Custom field codes on an OrderItem. Only the script result and error code are versioned by
	 * period; the rest are overwritten from the script context in updateOrderItem.
	 */
	private static final String CF_ORDERIT_SCRIPT_RESULT = "cf_orderit_script_result";
	private static final String CF_ORDERIT_SCRIPT_ERROR_CODE = "cf_orderit_script_error_code";
	private static final String CF_ORDERIT_MANUAL_TRANSITION = "cf_orderit_manual_transition";
	private static final String CF_ORDERIT_EFFECTIVE_DATE = "cf_orderit_effective_date";
	private static final String CF_ORDERIT_REQUEST_DATE = "cf_orderit_request_date";
	private static final String CF_ORDERIT_CASE_NUMBER = "cf_orderit_case_number";
	private static final String CF_ORDERIT_TIMESTAMP_DEMANDE = "cf_orderit_timestamp_demande";
	private static final String CF_ORDERIT_RETRY_COUNT = "cf_orderit_retry_count";
	private static final String CF_ORDERIT_XML_RESULT_GRID_OPERATOR = "cf_orderit_xml_result_grid_operator";

	private static final String CF_ORDERIT_REQUESTED_DATE_CMD_SOUS = "cf_orderit_requested_date_cmd_sous";

	/**
	 * Pieces of the message built by buildAndLogErrMsg.
	 */
	private static final String SCRIPT_IS_NULL_ERR_MSG = "Script is null";
	private static final String REASON_ERR_MSG = "\n reason : ";
	private static final String AND_WORKFLOW_INSTANCE_ERR_MSG = " and WorkflowInstance: ";
	private static final String FOR_ERR_MSG = " for ";
	private static final String TO_ERR_MSG = " to: ";
	private static final String FAILED_TO_EXECUTE_TRANSITION_FROM_ERR_MSG = "Failed to execute transition from: ";

	/**
	 * Open periods end at the date parsed from this constant with the pattern below.
	 */
	private static final String _9999_12_31_23_59_59 = "9999-12-31 23:59:59";
	private static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

	@Inject
	private WFStatusService wfStatusService;

	@Inject
	private CustomWorkflowInstanceService customWorkflowInstanceService;

	@Inject
	private WorkflowInstanceHistoryService workflowInstanceHistoryService;

	@Inject
	private ScriptInstanceService scriptInstanceService;

	@Inject
	private OrderItemService orderItemService;

	@Inject
	private BusinessEntityService businessEntityService;

	/**
	 * Reference to this bean obtained from the container. executeWorkflow calls executeTransition
	 * on it, and executeTransition calls executeActionScriptInNewTx on it, instead of calling them
	 * on this.
	 */
	@EJB
	private CustomGenericWorkflowService customGenericWorkflowServiceEjb;

	@Inject
	private CustomEntityInstanceService customEntityInstanceService; // only used for sendinblue workflows

	/**
	 * Scanned once when the class is initialised, covering classes under org.cyberix that carry
	 * WorkflowedEntity; every bean instance shares the set.
	 */
	static Set<Class<?>> WORKFLOWED_CLASSES = ReflectionUtils.getClassesAnnotatedWith(WorkflowedEntity.class, "org.cyberix");

	/**
	 * Copies the set into a new list on each call, so changes to the returned list do not reach
	 * the shared set.
	 */
	public List<Class<?>> getAllWorkflowedClazz() {
		return new ArrayList<>(WORKFLOWED_CLASSES);
	}

	/**
	 * Loads every workflow through list() and filters in memory, so cost grows with the number of
	 * workflows. A workflow whose target class cannot be loaded is dropped instead of failing the
	 * call. For a CustomEntityInstance the class must match and its cet code must equal the
	 * workflow's target cet code. For any other entity the isInstance check alone decides, so
	 * instances of subclasses also match.
	 */
	public List<GenericWorkflow> findByBusinessEntity(BusinessEntity entity) {
		return list().stream().filter(g -> {
			var targetQualifiedName = g.getTargetEntityClass();
			Class<?> targetClazz = null;
			try {
				targetClazz = Class.forName(targetQualifiedName);
			} catch (ClassNotFoundException e) {
				return false;
			}
			if (entity instanceof CustomEntityInstance) {
				var cei = (CustomEntityInstance) entity;
				return targetClazz.isInstance(entity) && cei.getCetCode().equals(g.getTargetCetCode());
			}
			return targetClazz.isInstance(entity);
		}).collect(Collectors.toList());
	}

	/**
	 * Passes the class name to the named query exactly as given. Unlike findByBusinessEntity, it
	 * does no class loading or subclass matching.
	 */
	public List<GenericWorkflow> findByTargetEntityClass(String targetEntityClass) {
		return getEntityManager().createNamedQuery("GenericWorkflow.findByTargetEntityClass", GenericWorkflow.class)
				.setParameter("targetEntityClass", targetEntityClass).getResultList();
	}

	/**
	 * Used to reload the entity by code after each transition. The code comparison here ignores
	 * case, unlike the switch statements in the register methods.
	 */
	private BusinessEntity findBusinessEntityByGenericWorkflowAndCode(GenericWorkflow genericWorkflow, String code) {
		if (WF_SEND_IN_BLUE.equalsIgnoreCase(genericWorkflow.getCode()))
			return businessEntityService.findByEntityClassAndCode(CustomEntityInstance.class, code);
		else
			return businessEntityService.findByEntityClassAndCode(OrderItem.class, code);
	}

	/**
	 * Runs transitions from the instance's current status until none leads further, and returns
	 * the instance as last reloaded. Within one status, transitions are tried in ascending
	 * priority. The first one whose condition matches and whose action succeeds, or continues on
	 * error, ends that status's pass. A failed one adds a report and lets the next candidate be
	 * tried. The result gets one registerError if any transition failed, otherwise one
	 * registerSucces. Any exception is rethrown as BusinessException.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	public WorkflowInstance executeWorkflow(BusinessEntity businessEntity, WorkflowInstance workflowInstance, GenericWorkflow genericWorkflow, JobExecutionResultImpl result)
			throws BusinessException {
		try{
			// A null entity or instance leaves the result untouched: neither registerError nor
			// registerSucces is called.
			if (businessEntity == null || workflowInstance == null) {
				return workflowInstance;
			}

			List<GWFTransition> transitions = genericWorkflow.getTransitions();
			// A null current status makes isTheLastStatus true, so such an instance is returned at
			// once.
			String currentStatus = getCurrentStatus(workflowInstance);

			if (isTheLastStatus(genericWorkflow, currentStatus)) {
				return workflowInstance;
			}

			// This filter compares status codes exactly, while isTheLastStatus ignores case. A
			// transition whose from-status differs only in case passes the last-status check but
			// is not selected here.
			List<GWFTransition> nextTransitions = transitions.stream().filter(tr -> tr.getFromStatus().equals(currentStatus)).sorted(Comparator.comparing(GWFTransition::getPriority))
					.collect(Collectors.toList());

			boolean atLeastOneTransitionIsKo = false;

			// Starts as null, so the first condition check gets no lastTransitionStatus key; after
			// that the value carries over from one status to the next.
			String lastTransitionStatus = null;
			String previousStatus = currentStatus;

			do {
				for (GWFTransition gWFTransition : nextTransitions) {
					// A transition whose condition does not match is skipped without running its
					// action or changing lastTransitionStatus.
					if (!matchExpression(gWFTransition.getConditionEl(), businessEntity, lastTransitionStatus))
						continue;
					ActionScriptExecution exec = customGenericWorkflowServiceEjb.executeTransition(gWFTransition, businessEntity, workflowInstance, genericWorkflow, result,
							customGenericWorkflowServiceEjb, workflowInstanceHistoryService, customWorkflowInstanceService, wfStatusService, scriptInstanceService, orderItemService,
							customEntityInstanceService);

					// Error path. For example, at status NEW with transitions of priority 1 and 2:
					// if the priority-1 action fails without CONTINUE_ON_ERROR, its message is
					// reported and lastTransitionStatus becomes KO, or the script's own value such
					// as RETRY. The priority-2 condition is then evaluated with that value.
					if (!StringUtils.isBlank(exec.errMsg) && !exec.isContinueOnError()) {
						result.addReport(exec.errMsg);
						atLeastOneTransitionIsKo = true;
						lastTransitionStatus = KO;

						if (org.apache.commons.lang3.StringUtils.isNotBlank(exec.getLastTransitionStatus())) {
							lastTransitionStatus = exec.getLastTransitionStatus();
						}

						// Both are reloaded because executeTransition saved its changes on
						// separately loaded copies; the next candidate and its condition script
						// then see those changes.
						businessEntity = findBusinessEntityByGenericWorkflowAndCode(genericWorkflow, businessEntity.getCode());
						workflowInstance = customWorkflowInstanceService.findById(workflowInstance.getId(), true);
						continue;
					}

					// A taken transition records OK unless the action script put its own status in
					// the context. At most one transition is taken per status.
					lastTransitionStatus = OK;

					if (org.apache.commons.lang3.StringUtils.isNotBlank(exec.getLastTransitionStatus())) {
						lastTransitionStatus = exec.getLastTransitionStatus();
					}

					break;
				}

				// Reloads after the pass so the status check below reads what executeTransition
				// stored.
				businessEntity = findBusinessEntityByGenericWorkflowAndCode(genericWorkflow, businessEntity.getCode());
				workflowInstance = customWorkflowInstanceService.findById(workflowInstance.getId(), true);

				var newStatus = getCurrentStatus(workflowInstance);

				// The loop stops when the new status has no outgoing transition, or when the pass
				// left the status unchanged (compared ignoring case). An unchanged status covers a
				// pass where no condition matched or every action failed.
				if (isTheLastStatus(genericWorkflow, newStatus) || previousStatus.equalsIgnoreCase(newStatus))
					break;

				previousStatus = newStatus;

				// newStatus is effectively final, which lets the lambda capture it; the do-while
				// ends if no transition leaves this status.
				nextTransitions = transitions.stream().filter(tr -> tr.getFromStatus().equals(newStatus)).sorted(Comparator.comparing(GWFTransition::getPriority)).collect(Collectors.toList());

			} while (CollectionUtils.isNotEmpty(nextTransitions));

			// A failure followed by a later success in the same run still counts as an error.
			if (atLeastOneTransitionIsKo) {
				result.registerError();
				return workflowInstance;
			}
			result.registerSucces();
			return workflowInstance;
		}catch(Exception e) {
			// Checked and unchecked exceptions are both wrapped, and the cause is kept.
			throw new BusinessException(e.getLocalizedMessage(),e);
		}
	}

	/**
	 * @param gWFTransition The transition to execute
	 * @param businessEntity The entity to apply the workflow on
	 * @param workflowInstance The current instance of the workflow
	 * @param genericWorkflow The workflow
	 * @param result The result of the workflow
	 * @param customGenericWorkflowServiceEjb Workflow service
	 * @param workflowInstanceHistoryService Service to manage workflow exec history
	 * @param customWorkflowInstanceService Service to manage workflow instances
	 * @param wfStatusService Service to manage workflow statuses
	 * @param scriptInstanceService Service to manage script instances
	 * @param orderItemService Service to manage orderItems
	 * @param customEntityInstanceService Service to manage custom entity instances
	 *
	 * @return the result of the transition's action script
	 */
	private ActionScriptExecution executeTransition(GWFTransition gWFTransition, BusinessEntity businessEntity, WorkflowInstance workflowInstance, GenericWorkflow genericWorkflow,
													JobExecutionResultImpl result, CustomGenericWorkflowService customGenericWorkflowServiceEjb,
													WorkflowInstanceHistoryService workflowInstanceHistoryService, CustomWorkflowInstanceService customWorkflowInstanceService,
													WFStatusService wfStatusService, ScriptInstanceService scriptInstanceService, OrderItemService orderItemService,
													CustomEntityInstanceService customEntityInstanceService) {
		// The action script runs first; the status move, the history entry and the field updates
		// all depend on its outcome.
		ActionScriptExecution executionResult = customGenericWorkflowServiceEjb.executeActionScriptInNewTx(businessEntity, workflowInstance, genericWorkflow, gWFTransition,
				scriptInstanceService);

		// The instance moves to the transition's to-status when the script succeeded or asked to
		// continue on error; otherwise status and history stay as they were. The instance is
		// reloaded before the change so the update applies to a freshly loaded copy.
		if (StringUtils.isBlank(executionResult.errMsg) || executionResult.isContinueOnError()) {
			// History is written only for workflows with history enabled, before the status
			// change. It records the transition's from and to codes, with its description as the
			// transition name.
			if (genericWorkflow.isEnableHistory()) {
				WorkflowInstanceHistory wfHistory = new WorkflowInstanceHistory();
				wfHistory.setActionDate(new Date());
				wfHistory.setWorkflowInstance(workflowInstance);
				wfHistory.setFromStatus(gWFTransition.getFromStatus());
				wfHistory.setToStatus(gWFTransition.getToStatus());
				wfHistory.setTransitionName(gWFTransition.getDescription());
				wfHistory.setWorkflowInstance(workflowInstance);
				workflowInstanceHistoryService.create(wfHistory);
			}

			workflowInstance = customWorkflowInstanceService.findById(workflowInstance.getId(), true);
			// The target WFStatus is looked up by the to-status code within this workflow.
			workflowInstance.setCurrentStatus(wfStatusService.findByCodeAndGWF(gWFTransition.getToStatus(), genericWorkflow));
			customWorkflowInstanceService.updateNoCheck(workflowInstance);
		}

		// Field updates are chosen separately from the status move. A continue-on-error failure
		// both moves the status and goes through registerFailure or registerRetry. For example,
		// errMsg set, CONTINUE_ON_ERROR true and lastTransitionStatus RETRY give a moved status
		// plus registerRetry.
		if (StringUtils.isBlank(executionResult.errMsg)) {
			registerSucces(genericWorkflow, businessEntity, executionResult, orderItemService, customEntityInstanceService);
		} else {

			String lastTransitionStatus = executionResult.getLastTransitionStatus();

			// A failure whose lastTransitionStatus is none of blank, KO or RETRY updates no entity
			// fields.
			if (org.apache.commons.lang3.StringUtils.isBlank(lastTransitionStatus) || KO.equalsIgnoreCase(lastTransitionStatus)) {
				registerFailure(genericWorkflow, businessEntity, executionResult, orderItemService, customEntityInstanceService);
			} else if (RETRY.equalsIgnoreCase(lastTransitionStatus)) {
				registerRetry(genericWorkflow, businessEntity, executionResult, orderItemService, customEntityInstanceService);
			}
		}

		// Flushes pending changes so they reach the database before executeWorkflow reloads the
		// entity and the instance.
		customWorkflowInstanceService.getEntityManager().flush();
		return executionResult;
	}

	private void registerRetry(GenericWorkflow genericWorkflow, BusinessEntity businessEntity, ActionScriptExecution executionResult, OrderItemService orderItemService,
			CustomEntityInstanceService customEntityInstanceService) {
		CustomEntityInstance cei;
		OrderItem orderItem;

		// Records RETRY as the latest script result, blanks the manual-transition field, copies
		// the script's output values and saves. The switch matches codes exactly, so a code that
		// differs only in case falls to default and nothing is written.
		String gwCode = genericWorkflow.getCode();
		if (StringUtils.isNotBlank(gwCode)) {
			Date now = new Date();
			switch (gwCode) {
				case WF_RESILIATION:
				case WF_ACTIVATION:
				case WF_MODIFICATION_CONTRAT:
				case WF_RESILIATION_PP:
				case WF_ACTIVATION_PP:
				case WF_MODIFICATION_CONTRAT_PP:

					// The cast expects these workflow codes to target an OrderItem. Any other
					// entity type throws ClassCastException, which executeWorkflow wraps as
					// BusinessException.
					orderItem = (OrderItem) businessEntity;
					if (orderItem != null) {
						// The entity is reloaded by id before editing, so the copy that is saved
						// is not the one passed in.
						orderItem = orderItemService.findById(orderItem.getId(), true);
						createOrUpdateCfValue(orderItem, CF_ORDERIT_SCRIPT_RESULT, RETRY, now);
						orderItem.setCfValue(CF_ORDERIT_MANUAL_TRANSITION, EMPTY_STRING);
						updateOrderItem(executionResult.context, now, orderItem);
						orderItemService.updateNoCheck(orderItem);
					}
					break;

				case WF_SEND_IN_BLUE:

					cei = (CustomEntityInstance) businessEntity;
					if (cei != null) {
						cei = customEntityInstanceService.findById(cei.getId(), true);
						createOrUpdateCfValue(cei, CF_SENDIB_DERNIER_RESULTAT, RETRY, now);
						cei.setCfValue(CF_SENDIB_MANUEL_TRANSITION, EMPTY_STRING);
						updateSendInBlueCei(executionResult.context, now, cei);
						customEntityInstanceService.updateNoCheck(cei);
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * A status is final when no transition leaves it, comparing codes ignoring case. A null status
	 * never equals a from-status, so it counts as final.
	 */
	private boolean isTheLastStatus(GenericWorkflow genericWorkflow, String currentStatus) {
		return genericWorkflow.getTransitions().parallelStream().filter(tr -> tr.getFromStatus().equalsIgnoreCase(currentStatus)).count() == 0;
	}

	/**
	 * Returns the status code, or null when the instance has no current status.
	 */
	private String getCurrentStatus(WorkflowInstance workflowInstance) {
		WFStatus currentWFStatus = workflowInstance.getCurrentStatus();
		return currentWFStatus != null ? currentWFStatus.getCode() : null;
	}

	private void registerFailure(GenericWorkflow genericWorkflow, BusinessEntity iwfEntity, ActionScriptExecution executionResult, OrderItemService orderItemService,
			CustomEntityInstanceService customEntityInstanceService) {
		// Works like registerRetry, but writes KO and, for order items, the error message as
		// versioned values, and leaves the manual-transition field as it is. The WF_SEND_IN_BLUE
		// branch writes no error code.
		String gwCode = genericWorkflow.getCode();
		CustomEntityInstance cei;
		OrderItem orderItem;
		Date now = new Date();
		if (StringUtils.isNotBlank(gwCode)) {
			switch (gwCode) {
				case WF_RESILIATION:
				case WF_ACTIVATION:
				case WF_MODIFICATION_CONTRAT:
				case WF_RESILIATION_PP:
				case WF_ACTIVATION_PP:
				case WF_MODIFICATION_CONTRAT_PP:
					orderItem = (OrderItem) iwfEntity;
					if (orderItem != null) {
						orderItem = orderItemService.findById(orderItem.getId());
						createOrUpdateCfValue(orderItem, CF_ORDERIT_SCRIPT_RESULT, KO, new Date());
						createOrUpdateCfValue(orderItem, CF_ORDERIT_SCRIPT_ERROR_CODE, executionResult.errMsg, new Date());
						updateOrderItem(executionResult.getContext(), now, orderItem);
						orderItemService.updateNoCheck(orderItem);
					}
					break;

				case WF_SEND_IN_BLUE:
					cei = (CustomEntityInstance) iwfEntity;
					if (cei != null) {
						cei = customEntityInstanceService.findById(cei.getId(), true);
						createOrUpdateCfValue(cei, CF_SENDIB_DERNIER_RESULTAT, KO, new Date());
						updateSendInBlueCei(executionResult.context, now, cei);
						customEntityInstanceService.updateNoCheck(cei);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Creates a first value when there is no latest value or it holds null; otherwise splits the
	 * timeline so the old value keeps its history. For example, no value for the code gives one
	 * entry from now to the end date, while an existing value gives the old one closed at now
	 * minus a minute plus the new one starting now.
	 */
	private void createOrUpdateCfValue(CustomEntityInstance cei, String codeCfValue, Object newCfValue, Date now) {
		CustomFieldValue customFieldValue = getLastCfValue(cei, codeCfValue);
		if (customFieldValue == null || customFieldValue.getValue() == null) {
			createCfValue(cei, codeCfValue, newCfValue, now);
		} else {
			updateCfValue(cei, codeCfValue, newCfValue, customFieldValue, now);
		}
	}

	/**
	 * OrderItem counterpart of the method above, with the same rules.
	 */
	private void createOrUpdateCfValue(OrderItem orderItem, String codeCfValue, Object newCfValue, Date now) {
		CustomFieldValue customFieldValue = getLastCfValue(orderItem, codeCfValue);
		if (customFieldValue == null || customFieldValue.getValue() == null) {
			createCfValue(orderItem, codeCfValue, newCfValue, now);
		} else {
			updateCfValue(orderItem, codeCfValue, newCfValue, customFieldValue, now);
		}
	}

	/**
	 * The new value is valid from now to the end date, passing 0 as every other versioned write
	 * here does.
	 */
	private void createCfValue(OrderItem orderItem, String codeCfValue, Object newCfValue, Date now) {
		DatePeriod period = new DatePeriod(now, getEndDatePeriode());
		orderItem.setCfValue(codeCfValue, period, 0, newCfValue);
	}

	private void createCfValue(CustomEntityInstance cei, String codeCfValue, Object newCfValue, Date now) {
		DatePeriod period = new DatePeriod(now, getEndDatePeriode());
		cei.setCfValue(codeCfValue, period, 0, newCfValue);
	}

	private void updateCfValue(OrderItem orderItem, String codeCfValue, Object newCfValue, CustomFieldValue oldValue, Date now) {
		// remove the last value, it is added back below with a period ending one minute before now
		orderItem.removeCfValue(codeCfValue, oldValue.getPeriod().getFrom(), oldValue.getPeriod().getTo());

		// The old value ends one minute before now, so the two periods don't overlap. For example,
		// an old value open-ended from F with now at 10:30 becomes F to 10:29, and the new value
		// runs from 10:30 to the end date. An old value from less than a minute ago ends where it
		// starts, so its period is never inverted.
		Calendar c = Calendar.getInstance();
		c.setTime(now);
		c.add(Calendar.MINUTE, -1);
		Date from = oldValue.getPeriod().getFrom();
		Date end = from != null && c.getTime().before(from) ? from : c.getTime();

		// The old value keeps its original start, null included; only its end changes.
		DatePeriod period = new DatePeriod(oldValue.getPeriod().getFrom(), end);
		DatePeriod newPeriod = new DatePeriod(now, getEndDatePeriode());

		// add a new Custom Field Value with different values from now to endOfTime
		orderItem.setCfValue(codeCfValue, period, 0, oldValue.getValue());
		orderItem.setCfValue(codeCfValue, newPeriod, 0, newCfValue);
	}

	/**
	 * Same split as the OrderItem version above. The old value ends at now minus one minute, or at
	 * its start if that is later, and the new value runs from now to the end date.
	 */
	private void updateCfValue(CustomEntityInstance cei, String codeCfValue, Object newCfValue, CustomFieldValue oldValue, Date now) {
		// remove the last value, it is added back below with a period ending one minute before now
		cei.removeCfValue(codeCfValue, oldValue.getPeriod().getFrom(), oldValue.getPeriod().getTo());

		Calendar c = Calendar.getInstance();
		c.setTime(now);
		c.add(Calendar.MINUTE, -1);
		Date from = oldValue.getPeriod().getFrom();
		Date end = from != null && c.getTime().before(from) ? from : c.getTime();

		DatePeriod period = new DatePeriod(oldValue.getPeriod().getFrom(), end);
		DatePeriod newPeriod = new DatePeriod(now, getEndDatePeriode());

		// add a new Custom Field Value with different values from now to endOfTime
		cei.setCfValue(codeCfValue, period, 0, oldValue.getValue());
		cei.setCfValue(codeCfValue, newPeriod, 0, newCfValue);
	}

	/**
	 * Picks the value whose period is greatest under DatePeriod's natural ordering. Returns null
	 * when the entity has no values, no entry for the code, or an empty list.
	 */
	private CustomFieldValue getLastCfValue(CustomEntityInstance cei, String codeCfValue) {
		CustomFieldValue cfValue = null;
		CustomFieldValues customFieldValues = cei.getCfValuesNullSafe();
		if (MapUtils.isNotEmpty(customFieldValues.getValuesByCode()) && customFieldValues.getValuesByCode().containsKey(codeCfValue)) {
			List<CustomFieldValue> values = customFieldValues.getValuesByCode().get(codeCfValue);
			if (CollectionUtils.isNotEmpty(values)) {
				cfValue = values.stream().max(Comparator.comparing(CustomFieldValue::getPeriod)).orElse(null);
			}
		}
		return cfValue;
	}

	/**
	 * Same lookup, on an OrderItem.
	 */
	private CustomFieldValue getLastCfValue(OrderItem orderItem, String codeCfValue) {
		CustomFieldValue cfValue = null;
		CustomFieldValues customFieldValues = orderItem.getCfValuesNullSafe();
		if (MapUtils.isNotEmpty(customFieldValues.getValuesByCode()) && customFieldValues.getValuesByCode().containsKey(codeCfValue)) {
			List<CustomFieldValue> values = customFieldValues.getValuesByCode().get(codeCfValue);
			if (CollectionUtils.isNotEmpty(values)) {
				cfValue = values.stream().max(Comparator.comparing(CustomFieldValue::getPeriod)).orElse(null);
			}
		}
		return cfValue;
	}

	/**
	 * @return the end date used for open custom field value periods
	 */
	public static Date getEndDatePeriode() {
		// Parses the constant on every call, so each call returns a new Date, read in the JVM's
		// default time zone.
		return stringToDate(_9999_12_31_23_59_59, YYYY_MM_DD_HH_MM_SS);
	}

	/**
	 * Creates a new SimpleDateFormat per call because that class keeps parse state and is not
	 * thread-safe. Parsing with a ParsePosition returns null instead of throwing when the text
	 * does not match the format.
	 */
	public static Date stringToDate(String date, String format) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		return simpleDateFormat.parse(date, new ParsePosition(0));
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	private ActionScriptExecution executeActionScriptInNewTx(BusinessEntity iwfEntity, WorkflowInstance workflowInstance, GenericWorkflow genericWorkflow, GWFTransition gWFTransition,
			ScriptInstanceService scriptInstanceService) {
		// The same map is handed to the script and returned, so anything the script puts in it
		// (CONTINUE_ON_ERROR, lastTransitionStatus, field values) reaches the caller, even when
		// the script throws partway.
		Map<String, Object> context = new HashMap<>();
		try {
			// A transition without an action script succeeds with an empty context.
			if (gWFTransition.getActionScript() != null) {
				ScriptInstance scriptInstance = gWFTransition.getActionScript();
				String scriptCode = scriptInstance.getCode();
				// The script is looked up by code. A null result is turned into a
				// BusinessException so it takes the same error path as a script failure.
				ScriptInterface script = scriptInstanceService.getScriptInstance(scriptCode);
				// Keys the script can read: the workflow, the instance, an extension wrapping the
				// instance, the entity, and the script code under Script.CONTEXT_ACTION.
				context.put("GENERIC_WF", genericWorkflow);
				context.put("WF_INS", workflowInstance);
				context.put("WF_INS_EXT", new WorkflowInstanceExt(workflowInstance));
				context.put("IWF_ENTITY", iwfEntity);
				context.put(Script.CONTEXT_ACTION, scriptCode);

				if (script != null) {
					script.execute(context);
				} else {
					throw new BusinessException(SCRIPT_IS_NULL_ERR_MSG);
				}
			}
		} catch (Exception e) {
			// Every exception becomes an error result instead of propagating. A non-null errMsg is
			// what marks failure for the callers.
			var errMsg = buildAndLogErrMsg(iwfEntity, workflowInstance, gWFTransition, e);
			return new ActionScriptExecution(errMsg, context);
		}
		return new ActionScriptExecution(null, context);
	}

	/**
	 * Produces, for example, "Failed to execute transition from: NEW to: SENT for <entity> and
	 * WorkflowInstance: 42", then a new line with " reason : " and the exception message. The
	 * message is logged with the stack trace before it is returned.
	 */
	private String buildAndLogErrMsg(BusinessEntity iwfEntity, WorkflowInstance workflowInstance, GWFTransition gWFTransition, Exception e) {
		var errMsgBuilder = new StringBuilder(FAILED_TO_EXECUTE_TRANSITION_FROM_ERR_MSG);
		errMsgBuilder.append(gWFTransition.getFromStatus())
				.append(TO_ERR_MSG)
				.append(gWFTransition.getToStatus())
				.append(FOR_ERR_MSG)
				.append(iwfEntity.toString())
				.append(AND_WORKFLOW_INSTANCE_ERR_MSG)
				.append(workflowInstance.getId())
				.append(REASON_ERR_MSG)
				.append(e.getLocalizedMessage());
		var errMsg = errMsgBuilder.toString();
		log.error(errMsg, e);
		return errMsg;
	}

	/**
	 * Outcome of one action script: a null errMsg means success, and the context carries the
	 * values the script set. As an inner class, each instance holds a reference to the enclosing
	 * service.
	 */
	class ActionScriptExecution implements Serializable {

		private static final long serialVersionUID = 1L;
		String errMsg;
		Map<String, Object> context;

		public ActionScriptExecution(String errMsg, Map<String, Object> context) {
			super();
			this.errMsg = errMsg;
			this.context = context;
		}

		/**
		 * @return the errMsg
		 */
		public String getErrMsg() {
			return errMsg;
		}

		/**
		 * @param errMsg the errMsg to set
		 */
		public void setErrMsg(String errMsg) {
			this.errMsg = errMsg;
		}

		/**
		 * @return the context
		 */
		public Map<String, Object> getContext() {
			return context;
		}

		/**
		 * @param context the context to set
		 */
		public void setContext(Map<String, Object> context) {
			this.context = context;
		}

		/**
		 * A null or empty context gives null for any key.
		 */
		public Object getContextPropertyByKey(String key) {
			if (MapUtils.isNotEmpty(context)) {
				return context.getOrDefault(key, null);
			}
			return null;
		}
		
		/**
		 * An absent key means false. A present value must be a Boolean, or the cast throws
		 * ClassCastException.
		 */
		public boolean isContinueOnError() {
			return getContextPropertyByKey(CONTINUE_ON_ERROR) == null ? false : (boolean) getContextPropertyByKey(CONTINUE_ON_ERROR);
		}
		
		/**
		 * A non-String value under this key makes the cast throw ClassCastException.
		 */
		public String getLastTransitionStatus() {
			return (String) getContextPropertyByKey(LAST_TRANSITION_STATUS);
		}
	}

	private void registerSucces(GenericWorkflow genericWorkflow, BusinessEntity iwfEntity, ActionScriptExecution executionResult, OrderItemService orderItemService,
			CustomEntityInstanceService customEntityInstanceService) {
		// Writes OK as the latest script result, blanks the manual-transition field, copies the
		// script's output values and saves. Codes outside the listed ones change nothing.
		String gwCode = genericWorkflow.getCode();
		CustomEntityInstance cei;
		OrderItem order;
		if (StringUtils.isNotBlank(gwCode)) {
			Date now = new Date();
			switch (gwCode) {
				case WF_RESILIATION:
				case WF_ACTIVATION:
				case WF_MODIFICATION_CONTRAT:
				case WF_RESILIATION_PP:
				case WF_ACTIVATION_PP:
				case WF_MODIFICATION_CONTRAT_PP:
					order = (OrderItem) iwfEntity;
					if (order != null) {
						// Reloaded by id; the edits below go to this copy.
						order = orderItemService.findById(order.getId());
						createOrUpdateCfValue(order, CF_ORDERIT_SCRIPT_RESULT, OK, now);
						order.setCfValue(CF_ORDERIT_MANUAL_TRANSITION, EMPTY_STRING);
						updateOrderItem(executionResult.getContext(), now, order);
						orderItemService.updateNoCheck(order);
					}
					break;

				case WF_SEND_IN_BLUE:
					cei = (CustomEntityInstance) iwfEntity;
					if (cei != null) {
						cei = customEntityInstanceService.findById(cei.getId(), true);
						createOrUpdateCfValue(cei, CF_SENDIB_DERNIER_RESULTAT, OK, now);
						cei.setCfValue(CF_SENDIB_MANUEL_TRANSITION, EMPTY_STRING);
						updateSendInBlueCei(executionResult.getContext(), now, cei);
						customEntityInstanceService.updateNoCheck(cei);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Copies up to seven values from the action script's context onto the order item. A key that
	 * is absent or null leaves its field as it was. These writes overwrite the field without a
	 * period, unlike the script result.
	 */
	private void updateOrderItem(Map<String, Object> context, Date now, OrderItem orderItem) {
		Object effectiveDate = context.getOrDefault(CF_ORDERIT_EFFECTIVE_DATE, null);
		if (Objects.nonNull(effectiveDate)) {
			orderItem.setCfValue(CF_ORDERIT_EFFECTIVE_DATE, effectiveDate);
		}
		Object reqDate = context.getOrDefault(CF_ORDERIT_REQUEST_DATE, null);
		if (Objects.nonNull(reqDate)) {
			orderItem.setCfValue(CF_ORDERIT_REQUEST_DATE, reqDate);
		}
		Object demandeDate = context.getOrDefault(CF_ORDERIT_TIMESTAMP_DEMANDE, null);
		if (Objects.nonNull(demandeDate)) {
			orderItem.setCfValue(CF_ORDERIT_TIMESTAMP_DEMANDE, demandeDate);
		}
		Object grid = context.getOrDefault(CF_ORDERIT_XML_RESULT_GRID_OPERATOR, null);
		if (Objects.nonNull(grid)) {
			orderItem.setCfValue(CF_ORDERIT_XML_RESULT_GRID_OPERATOR, grid);
		}
		Object reqCmdDate = context.getOrDefault(CF_ORDERIT_REQUESTED_DATE_CMD_SOUS, null);
		if (Objects.nonNull(reqCmdDate)) {
			orderItem.setCfValue(CF_ORDERIT_REQUESTED_DATE_CMD_SOUS, reqCmdDate);
		}
		Object retryCount = context.getOrDefault(CF_ORDERIT_RETRY_COUNT, null);
		if (Objects.nonNull(retryCount)) {
			orderItem.setCfValue(CF_ORDERIT_RETRY_COUNT, retryCount);
		}
		Object caseNumber = context.getOrDefault(CF_ORDERIT_CASE_NUMBER, null);
		if (Objects.nonNull(caseNumber)) {
			orderItem.setCfValue(CF_ORDERIT_CASE_NUMBER, caseNumber);
		}
	}

	/**
	 * The call content, response and return code are versioned by period through
	 * createOrUpdateCfValue. The trial count and message id are overwritten, and the send date is
	 * stored as milliseconds since the epoch.
	 */
	private void updateSendInBlueCei(Map<String, Object> context, Date now, CustomEntityInstance cei) {
		Object callContent = context.getOrDefault(CF_SENDIB_CONTENU_APPEL, null);
		if (Objects.nonNull(callContent)) {
			createOrUpdateCfValue(cei, CF_SENDIB_CONTENU_APPEL, callContent, now);
		}
		Object callResponse = context.getOrDefault(CF_SENDIB_REPONSE_APPEL, null);
		if (Objects.nonNull(callResponse)) {
			createOrUpdateCfValue(cei, CF_SENDIB_REPONSE_APPEL, callResponse, now);
		}
		Object callReturn = context.getOrDefault(CF_SENDIB_CODE_RETOUR_APPEL, null);
		if (Objects.nonNull(callReturn)) {
			createOrUpdateCfValue(cei, CF_SENDIB_CODE_RETOUR_APPEL, callReturn, now);
		}
		Object nbEssai = context.getOrDefault(CF_SENDIB_NOMBRE_ESSAI, null);
		if (Objects.nonNull(nbEssai)) {
			cei.setCfValue(CF_SENDIB_NOMBRE_ESSAI, nbEssai);
		}
		// The cast expects a java.util.Date; any other type under this key throws
		// ClassCastException.
		Date dde = (Date) context.getOrDefault(CF_SENDIB_DATE_HEURE_DEMANDE_ENVOI, null);
		if (Objects.nonNull(dde)) {
			cei.setCfValue(CF_SENDIB_DATE_HEURE_DEMANDE_ENVOI, dde.getTime());
		}
		Object msg = context.getOrDefault(CF_SENDIB_ID_MESSAGE_SENDINBLUE, null);
		if (Objects.nonNull(msg)) {
			cei.setCfValue(CF_SENDIB_ID_MESSAGE_SENDINBLUE, msg);
		}
	}

	/**
	 * Check if expression matchs object check
	 *
	 * @param expression EL expression
	 * @param object BusinessEntity optionnal object to check
	 * @param lastTransitionStatus status of the last executed transition, passed to condition scripts
	 * @return true if the expression matches
	 */
	private boolean matchExpression(String expression, Object object, String lastTransitionStatus) throws BusinessException {

		// The expression has the form "value|scriptCode". The value goes to the script as action
		// when the script code contains "Manual", and as condition otherwise; the script's
		// RESULT_VALUE decides the match. For example, "approve|CheckManual" runs CheckManual with
		// action set to approve.
		boolean matched = false;

		// A blank expression or "#{true}" (in any case) matches without running a script.
		if (StringUtils.isBlank(expression) || "#{true}".equalsIgnoreCase(expression)) {
			return true;
		}

		try {
			String[] split = expression.split("\\|");
			// Any other number of parts, such as "a" or "a|b|c", leaves matched false.
			if (split.length == 2) {

				var actionOrCondition = split[0];
				var script = split[1];
				
				Map<String, Object> context = new HashMap<>();
				context.put(Script.CONTEXT_ENTITY, object);
				
				// Scripts whose code contains "Manual" never receive lastTransitionStatus; other
				// scripts get it only when it is not blank.
				if (script.contains("Manual")) {
					context.put("action", actionOrCondition);
				} else {
					
					if (org.apache.commons.lang3.StringUtils.isNotBlank(lastTransitionStatus)) {
						context.put(LAST_TRANSITION_STATUS, lastTransitionStatus);
					}
					
					context.put("condition", actionOrCondition);
				}

				context = scriptInstanceService.execute(script, context);
				// A missing result counts as no match. A non-Boolean result throws and is caught
				// below.
				matched = (boolean) context.getOrDefault(Script.RESULT_VALUE, false);
			}
		} catch (Exception e) {
			// Script errors are logged and treated as no match, so the transition is skipped
			// instead of failing the workflow.
			log.error(e.getLocalizedMessage(), e);
			matched = false;
		}
		return matched;
	}

}
