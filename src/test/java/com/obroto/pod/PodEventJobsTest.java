/*
 * Drives the two POD event jobs over custom-table rows. event inserts a ct_pod_event row in the
 * state 'A traiter', and item and pod create the order items and points of delivery an event may
 * match. After the job runs, assertLinked and assertRejected read the row and the item back.
 * Matching goes by POD code, and the expected outcomes cover one open item, none and several, plus
 * a power comparison for modification.
 */
package com.obroto.pod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.host.Host;
import org.cyberix.model.PointOfDeliveryElec;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.SubscriptionStatusEnum;
import org.cyberix.model.crm.EntityReferenceWrapper;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.order.OrderItem;
import org.cyberix.service.custom.CustomTableService;
import org.cyberix.service.order.OrderItemService;
import org.junit.jupiter.api.Test;

public class PodEventJobsTest {

    /**
     * One fixed date for every event, so assertLinked can compare it with the planned date copied
     * onto the linked item.
     */
    private static final Date EVENT_DATE = new Date(1_700_000_000_000L);

    public static Long event(String pod, String type, String nature, String power) {
        Map<String, Object> row = new HashMap<>();
        row.put("cf_pevent_ext_id", pod);
        row.put("cf_pevent_statut_core", "A traiter");
        row.put("cf_pevent_event_type", type);
        row.put("cf_pevent_event_nature", nature);
        row.put("cf_pevent_event_date", EVENT_DATE);
        row.put("cf_pevent_puiss_souscrite", power);
        // Created in its own transaction so the row is stored before any job runs; returns the new
        // row's id.
        return Host.inTransaction(() -> Host.get(CustomTableService.class).create("ct_pod_event", row));
    }

    public static Map<String, Object> row(Long id) {
        // Filters by id and takes the first row; an id with no row makes get(0) throw.
        return Host.get(CustomTableService.class).list("ct_pod_event", new PaginationConfiguration(Map.of("id", id))).get(0);
    }

    /** An open order item of the action for a POD, on a subscription of the status (none when null). */
    static Long item(String pod, String action, SubscriptionStatusEnum subStatus) {
        return Host.inTransaction(() -> {
            OrderItem item = new OrderItem();
            // nanoTime keeps codes unique when one POD gets several items, as PA-TWO and PM-TWO
            // do.
            item.setCode("OI-" + pod + "-" + System.nanoTime());
            item.setAction(action);
            // The POD is referenced by code only, with a null id, so the POD entity need not
            // exist; the PA- PODs are never persisted.
            item.setCfValue("cf_orderit_pod_id", new EntityReferenceWrapper(PointOfDeliveryElec.class.getName(), null, pod));
            if (subStatus != null) {
                Subscription sub = new Subscription();
                sub.setCode("SUB-" + item.getCode());
                sub.setStatus(subStatus);
                Host.em().persist(sub);
                item.setSubscription(sub);
            }
            Host.em().persist(item);
            return item.getId();
        });
    }

    public static void pod(String code, String power) {
        Host.inTransaction(() -> {
            PointOfDeliveryElec pod = new PointOfDeliveryElec();
            pod.setCode(code);
            pod.setCfValue("cf_pod_elec_puiss_souscrite", power);
            Host.em().persist(pod);
            return null;
        });
    }

    public static void assertLinked(Long itemId, Long eventId) {
        OrderItem item = Host.get(OrderItemService.class).findById(itemId, true);
        // The item's event reference holds the event id as its code text.
        assertEquals(eventId.toString(), ((EntityReferenceWrapper) item.getCfValue("cf_orderit_podevent")).getCode());
        assertEquals(EVENT_DATE, item.getCfValue("cf_orderit_planned_date"));
        assertEquals("Traité", row(eventId).get("cf_pevent_statut_core"));
    }

    static void assertRejected(Long eventId, String code) {
        assertEquals("Traitement en rejet", row(eventId).get("cf_pevent_statut_core"));
        assertEquals(code, row(eventId).get("cf_pevent_err_code"));
    }

    @Test
    void activationLinksTheOneOpenAddItemOfThePod() {
        Long linkedItem = item("PA-ONE", "ADD", null);
        item("PA-TWO", "ADD", null);
        item("PA-TWO", "ADD", null);
        // MES, PMES and CFNE events are expected to be handled, while the RES event on PA-ONE is
        // left 'A traiter' even though PA-ONE has an open item.
        Long one = event("PA-ONE", "CONTRAT", "MES", null);
        Long none = event("PA-NONE", "CONTRAT", "PMES", null);
        Long two = event("PA-TWO", "CONTRAT", "CFNE", null);
        Long otherNature = event("PA-ONE", "CONTRAT", "RES", null);
        // two events of one POD with one open item: the first takes the item, the second finds none left
        Long sharedItem = item("PA-SHARED", "ADD", null);
        Long first = event("PA-SHARED", "CONTRAT", "MES", null);
        Long second = event("PA-SHARED", "CONTRAT", "MES", null);

        JobExecutionResultImpl result = Host.get(ActivationPodEventProcessingJob.class).execute(new JobInstance());

        assertLinked(linkedItem, one);
        // PA-NONE has no item, which gives code 101; PA-TWO has two open items, which gives 102.
        assertRejected(none, "ERR_PODEVENT_101");
        assertRejected(two, "ERR_PODEVENT_102");
        assertEquals("A traiter", row(otherNature).get("cf_pevent_statut_core"));
        assertLinked(sharedItem, first);
        assertRejected(second, "ERR_PODEVENT_101");
        assertEquals(2, result.getNbItemsCorrectlyProcessed());
        assertEquals(6, result.getNbItemsProcessedWithError());
    }

    @Test
    void modificationLinksTheOneOpenModifyItemOrChecksThePower() {
        pod("PM-SAME", "9");
        pod("PM-OTHER", "9");
        Long linkedItem = item("PM-ONE", "MODIFY", SubscriptionStatusEnum.ACTIVE);
        // PM-SAME's only item sits on a CLOSED subscription, so its MCT event is expected to be
        // settled by the power check: event power 9 equals POD power 9, and the event ends
        // 'Traité'.
        item("PM-SAME", "MODIFY", SubscriptionStatusEnum.CLOSED);
        item("PM-TWO", "MODIFY", SubscriptionStatusEnum.ACTIVE);
        item("PM-TWO", "MODIFY", SubscriptionStatusEnum.ACTIVE);
        Long one = event("PM-ONE", "TECHNIQUE", "MCF", null);
        Long samePower = event("PM-SAME", "CONTRAT", "MCT", "9");
        // Against PM-OTHER's stored power 9 the event's 12 differs, so the event is rejected with
        // 201.
        Long otherPower = event("PM-OTHER", "CONTRAT", "MCT", "12");
        // PM-TWO has two open MODIFY items on active subscriptions and no POD entity, and is
        // expected to be rejected with 202.
        Long two = event("PM-TWO", "CONTRAT", "MCT", "9");
        // With no item and no POD, the job leaves this event untouched and sets no error code.
        Long unknownPod = event("PM-UNKNOWN", "CONTRAT", "MCT", "9");

        JobExecutionResultImpl result = Host.get(ModificationPodEventProcessingJob.class).execute(new JobInstance());

        assertLinked(linkedItem, one);
        assertEquals("Traité", row(samePower).get("cf_pevent_statut_core"));
        assertRejected(otherPower, "ERR_PODEVENT_201");
        assertRejected(two, "ERR_PODEVENT_202");
        assertEquals("A traiter", row(unknownPod).get("cf_pevent_statut_core"));
        assertNull(row(unknownPod).get("cf_pevent_err_code"));
        assertEquals(2, result.getNbItemsCorrectlyProcessed());
        assertEquals(5, result.getNbItemsProcessedWithError());
        // Removes the event the job left 'A traiter', so it does not stay in the table for later
        // job runs.
        Host.inTransaction(() -> {
            Host.get(CustomTableService.class).remove("ct_pod_event", unknownPod);
            return null;
        });
    }
}
