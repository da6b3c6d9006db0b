/*
 * Runs CustomGenericWorkflowService over a workflow for order items that has three statuses,
 * starting from CREATED. CREATED to CANCELLED has priority 1 and an action script code that names
 * no class. The test expects it to be tried first and to fail. CREATED to CHECKED is then expected
 * to pass its condition, which holds only after a KO. Finally CHECKED to CANCELLED runs the
 * multisite cancellation script. The checks cover the final status, the job report, the error
 * count, the item's custom field values over time, the order's status and the history of completed
 * transitions.
 */
package org.cyberix.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.cyberix.host.Host;
import org.cyberix.model.crm.custom.CustomFieldValue;
import org.cyberix.model.generic.wf.GWFTransition;
import org.cyberix.model.generic.wf.GenericWorkflow;
import org.cyberix.model.generic.wf.WFStatus;
import org.cyberix.model.generic.wf.WorkflowInstance;
import org.cyberix.model.generic.wf.WorkflowInstanceHistory;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.order.Order;
import org.cyberix.model.order.OrderItem;
import org.cyberix.model.order.OrderStatusEnum;
import org.cyberix.model.scripts.ScriptInstance;
import org.cyberix.service.script.Script;
import org.junit.jupiter.api.Test;

import com.obroto.contrat.workflow.activation.multisite.AnnulerCommandeMSScript;

class CustomGenericWorkflowServiceTest {

    /** A condition script: the condition holds when it names the status of the last transition tried. */
    public static class LastTransitionWas extends Script {
        private static final long serialVersionUID = 1L;

        /**
         * Gives true when the context's "condition" equals "lastTransitionStatus". It needs a
         * non-null "condition" in the context, else equals throws a NullPointerException.
         */
        @Override
        public void execute(Map<String, Object> context) {
            context.put(RESULT_VALUE, context.get("condition").equals(context.get("lastTransitionStatus")));
        }
    }

    /**
     * Must be called inside a transaction, since it persists. The action script is persisted by
     * code only when one is given. The transition is also added to the workflow's in-memory list,
     * which persisting the transition does not fill.
     */
    private static GWFTransition transition(GenericWorkflow wf, String from, String to, int priority, String condition, String script) {
        GWFTransition t = new GWFTransition();
        t.setGenericWorkflow(wf);
        t.setFromStatus(from);
        t.setToStatus(to);
        t.setPriority(priority);
        t.setConditionEl(condition);
        t.setDescription(from + " to " + to);
        if (script != null) {
            ScriptInstance s = new ScriptInstance();
            s.setCode(script);
            Host.em().persist(s);
            t.setActionScript(s);
        }
        Host.em().persist(t);
        wf.getTransitions().add(t);
        return t;
    }

    @Test
    void cancelsTheOrderThroughTheWorkflowAfterAFailedTransition() {
        CustomGenericWorkflowService service = Host.get(CustomGenericWorkflowService.class);
        // All setup entities are persisted in one transaction. The lambda can return only one
        // value, so the three entities come back in an array.
        Object[] data = Host.inTransaction(() -> {
            GenericWorkflow wf = new GenericWorkflow();
            wf.setCode("WF_Activation");
            wf.setTargetEntityClass(OrderItem.class.getName());
            wf.setEnableHistory(true);
            Host.em().persist(wf);
            WFStatus created = null;
            for (String code : new String[] { "CREATED", "CHECKED", "CANCELLED" }) {
                WFStatus status = new WFStatus();
                status.setCode(code);
                status.setGenericWorkflow(wf);
                Host.em().persist(status);
                // Keeps the first status persisted, CREATED, as the instance's starting status.
                created = created == null ? status : created;
            }
            // The condition always holds, so this transition is taken first and then fails on its
            // unresolvable action script.
            transition(wf, "CREATED", "CANCELLED", 1, "#{true}", "no.such.ActionScript");
            // This condition holds only when the last transition tried ended in KO, so it is
            // reached only because the transition above failed.
            transition(wf, "CREATED", "CHECKED", 2, "KO|" + LastTransitionWas.class.getName(), null);
            // No condition is given, and the script is expected to cancel the item and its order
            // and to record OK.
            transition(wf, "CHECKED", "CANCELLED", 1, null, AnnulerCommandeMSScript.class.getName());
            Order order = new Order();
            order.setCode("WF-ORDER");
            Host.em().persist(order);
            OrderItem item = new OrderItem();
            item.setCode("WF-ORDER-ITEM");
            item.setOrder(order);
            Host.em().persist(item);
            WorkflowInstance instance = new WorkflowInstance();
            // The instance refers to its item only through the item's id, so the id must already
            // be assigned by the persist above.
            instance.setEntityInstanceId(item.getId());
            instance.setCurrentStatus(created);
            Host.em().persist(instance);
            return new Object[] { wf, item, instance };
        });
        GenericWorkflow wf = (GenericWorkflow) data[0];
        OrderItem item = (OrderItem) data[1];
        // The workflow must be found both from the target class name and from the entity itself.
        assertEquals(List.of(wf), service.findByTargetEntityClass(OrderItem.class.getName()));
        assertEquals(List.of(wf), service.findByBusinessEntity(item));

        JobExecutionResultImpl result = new JobExecutionResultImpl();
        // The workflow runs in its own transaction and returns the instance in its updated state.
        WorkflowInstance instance = Host.inTransaction(() -> service.executeWorkflow(item, (WorkflowInstance) data[2], wf, result));

        assertEquals("CANCELLED", instance.getCurrentStatus().getCode());
        assertTrue(result.getReport().startsWith("Failed to execute transition from: CREATED to: CANCELLED"), result.getReport());
        // Only the failed transition counts as an item processed with error; the two transitions
        // that follow do not add to it.
        assertEquals(1, result.getNbItemsProcessedWithError());
        // Clearing the persistence context makes find reload the item from the database instead of
        // returning the cached object.
        Host.em().clear();
        OrderItem cancelled = Host.em().find(OrderItem.class, item.getId());
        assertEquals(OrderStatusEnum.CANCELLED, cancelled.getStatus());
        assertEquals(OrderStatusEnum.CANCELLED, cancelled.getOrder().getStatus());
        assertEquals("OK", cancelled.getCfValue("cf_orderit_script_result"));
        // The error-code field records the script code that could not be resolved.
        assertTrue(((String) cancelled.getCfValuesNullSafe().getValuesByCode().get("cf_orderit_script_error_code").get(0).getValue()).contains("no.such.ActionScript"));
        // the KO of the failed candidate and the OKs that follow within the minute keep periods that end no earlier than they start
        List<CustomFieldValue> results = cancelled.getCfValuesNullSafe().getValuesByCode().get("cf_orderit_script_result");
        assertEquals(List.of("KO", "OK", "OK"), results.stream().map(v -> (String) v.getValue()).toList());
        assertTrue(results.stream().noneMatch(v -> v.getPeriod().getTo().before(v.getPeriod().getFrom())),
                results.stream().map(v -> v.getPeriod().toString()).toList().toString());
        // The history lists only completed transitions in the order they were written (by id), so
        // the failed CREATED to CANCELLED attempt is absent.
        assertEquals(List.of("CREATED>CHECKED", "CHECKED>CANCELLED"), Host.em()
                .createQuery("select h from WorkflowInstanceHistory h where h.workflowInstance.id = :id order by h.id", WorkflowInstanceHistory.class)
                .setParameter("id", instance.getId()).getResultList().stream().map(h -> h.getFromStatus() + ">" + h.getToStatus()).toList());
    }
}
