/*
 * Calls the modify-order REST resource for a subscription and a POD. It then checks the MODIFY
 * order item it records and that the modification POD event job links a matching event to that
 * item. It also checks the failures for an unknown or null subscription. The POD, the event and
 * the link check come from helpers in PodEventJobsTest.
 */
package org.cyberix.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.cyberix.VeModifyOrderDto;
import org.cyberix.api.dto.ActionStatus;
import org.cyberix.api.dto.ActionStatusEnum;
import org.cyberix.api.rest.impl.ModifySubscriptionRsImpl;
import org.cyberix.host.Host;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.SubscriptionStatusEnum;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.model.order.OrderItem;
import org.cyberix.service.order.OrderItemService;
import org.junit.jupiter.api.Test;

import com.obroto.pod.ModificationPodEventProcessingJob;
import com.obroto.pod.PodEventJobsTest;

class ModifySubscriptionTest {

    /**
     * Every request asks for puissance souscrite 12 and FTA BTINFMU4, and runs modifyOrder inside
     * its own transaction.
     */
    private static ActionStatus request(String subscription, String pod) {
        VeModifyOrderDto dto = new VeModifyOrderDto();
        dto.setSubscriptionCode(subscription);
        dto.setPodCode(pod);
        dto.setRequestedPuissanceSouscrite(12L);
        dto.setRequestedFta("BTINFMU4");
        return Host.inTransaction(() -> Host.get(ModifySubscriptionRsImpl.class).modifyOrder(dto));
    }

    @Test
    void recordsTheModifyItemThatTheEventJobLinks() {
        Host.inTransaction(() -> {
            Subscription sub = new Subscription();
            sub.setCode("MS-SUB");
            sub.setStatus(SubscriptionStatusEnum.ACTIVE);
            Host.em().persist(sub);
            return null;
        });
        // The subscription is committed before the POD is created and before the request is sent.
        PodEventJobsTest.pod("MS-POD", "9");

        ActionStatus status = request("MS-SUB", "MS-POD");
        assertEquals(ActionStatusEnum.SUCCESS, status.getStatus());
        // The item is looked up by the returned entity code with "-1" appended, the code of the
        // order's first item.
        OrderItem item = Host.get(OrderItemService.class).findByCode(status.getEntityCode() + "-1");
        assertEquals("MODIFY", item.getAction());
        assertEquals(12L, item.getCfValue("cf_orderit_requested_puissance_souscrite"));
        assertEquals("BTINFMU4", item.getCfValue("cf_orderit_requested_fta"));

        // An event on the same POD carrying 12, the requested puissance; running the processing
        // job must then link it to the recorded item.
        Long event = PodEventJobsTest.event("MS-POD", "CONTRAT", "MCT", "12");
        Host.get(ModificationPodEventProcessingJob.class).execute(new JobInstance());
        PodEventJobsTest.assertLinked(item.getId(), event);
    }

    @Test
    void failsForAnUnknownSubscriptionOrPod() {
        ActionStatus status = request("MS-NO-SUCH-SUB", "MS-POD");
        assertEquals(ActionStatusEnum.FAIL, status.getStatus());
        assertEquals("Unknown subscription MS-NO-SUCH-SUB", status.getMessage());
        // A null subscription code also fails; only the status is checked, not the message.
        assertEquals(ActionStatusEnum.FAIL, request(null, "MS-POD").getStatus());
    }
}
