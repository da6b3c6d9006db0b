/*
 * Checks the simulated billing API, which sums the simulated operations of a subscription over
 * requested periods. Setup stores two subscriptions through the entity manager. Through the custom
 * table service it also stores three charge settings and, on SIM-SUB, one operation per charge
 * over the same ten days; SIM-EMPTY gets none. One test traces proration across four periods, and
 * the other covers the refusals and the empty answer.
 */
package org.cyberix.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cyberix.api.dto.simulation.PeriodDto;
import org.cyberix.api.dto.simulation.SimulatedBillingActionStatus;
import org.cyberix.api.dto.simulation.SimulatedBillingDto;
import org.cyberix.api.dto.simulation.SimulatedBillingResponseDto;
import org.cyberix.api.dto.simulation.SimulatedBillingStatusEnum;
import org.cyberix.host.Host;
import org.cyberix.model.billing.Subscription;
import org.cyberix.service.custom.CustomTableService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SimulatedBillingTest {

    /**
     * Midnight at the start of the given yyyy-MM-dd day; Timestamp.valueOf throws on any other
     * format.
     */
    private static Timestamp day(String d) {
        return Timestamp.valueOf(d + " 00:00:00");
    }

    @BeforeAll
    static void data() {
        Host.inTransaction(() -> {
            for (String code : new String[] { "SIM-SUB", "SIM-EMPTY" }) {
                Subscription sub = new Subscription();
                sub.setCode(code);
                sub.setSubscriptionDate(day("2024-01-01"));
                Host.em().persist(sub);
            }
            CustomTableService ct = Host.get(CustomTableService.class);
            // SIM-CH1 counts quantity and amounts, SIM-CH2 only amounts, SIM-CH3 is not simulated
            ct.create("ct_simulated_charges", Map.of("charge_code", "SIM-CH1", "simulated", true, "simulation_quantity", true, "simulation_amount", true));
            ct.create("ct_simulated_charges", Map.of("charge_code", "SIM-CH2", "simulated", true, "simulation_quantity", false, "simulation_amount", true));
            ct.create("ct_simulated_charges", Map.of("charge_code", "SIM-CH3", "simulated", false, "simulation_quantity", true, "simulation_amount", true));
            // Each row holds code, quantity, amount with tax and amount without tax, all over
            // 2024-01-01 to 2024-01-10 with one creation date.
            for (String[] op : new String[][] { { "SIM-CH1", "10", "20", "10" }, { "SIM-CH2", "100", "4", "2" }, { "SIM-CH3", "7", "7", "7" } }) {
                ct.create("ct_simulated_operation", Map.of("code", op[0], "subscription", "SIM-SUB", "start_date", day("2024-01-01"), "end_date",
                        day("2024-01-10"), "quantity", new BigDecimal(op[1]), "amount_with_tax", new BigDecimal(op[2]), "amount_without_tax",
                        new BigDecimal(op[3]), "creation_date", day("2024-01-15")));
            }
            return null;
        });
    }

    /**
     * Dates come in from/to pairs, and each pair becomes a period with a 1-based id, so the third
     * and fourth dates make period "2"; an odd count of dates throws at periods[i + 1].
     */
    private static SimulatedBillingDto request(String subscription, String... periods) {
        SimulatedBillingDto dto = new SimulatedBillingDto();
        dto.setSubscriptionCode(subscription);
        dto.setPeriods(new ArrayList<>());
        for (int i = 0; i < periods.length; i += 2) {
            PeriodDto period = new PeriodDto();
            period.setPeriodId(String.valueOf(i / 2 + 1));
            period.setFromDate(day(periods[i]));
            period.setToDate(day(periods[i + 1]));
            dto.getPeriods().add(period);
        }
        return dto;
    }

    /**
     * Amounts compare with compareTo so that 5 and 5.00 count as equal, and the actual value
     * becomes the failure message.
     */
    private static void assertPeriod(SimulatedBillingResponseDto p, String status, String min, String max, String quantity, String withTax,
            String withoutTax) {
        assertEquals(status, p.getStatus());
        assertEquals(min, p.getMinSimulatedOpeartionDate());
        assertEquals(max, p.getMaxSimulatedOpeartionDate());
        assertEquals(0, new BigDecimal(quantity).compareTo(p.getQuantity()), p.getQuantity().toString());
        assertEquals(0, new BigDecimal(withTax).compareTo(p.getAmountWithTax()), p.getAmountWithTax().toString());
        assertEquals(0, new BigDecimal(withoutTax).compareTo(p.getAmountWithoutTax()), p.getAmountWithoutTax().toString());
    }

    @Test
    void proratesTheOperationsPerPeriod() {
        SimulatedBillingActionStatus answer = Host.get(ObrotoSimulatedBillingApi.class).getSimulatedBilling(
                request("SIM-SUB", "2024-01-06", "2024-01-31", "2024-02-01", "2024-02-29", "2024-01-01", "2024-01-10", "2023-12-25", "2024-01-02"));
        assertEquals(SimulatedBillingStatusEnum.SUCCESS, answer.getStatus());
        List<SimulatedBillingResponseDto> data = answer.getData();
        assertEquals(4, data.size());
        // Days count inclusively: 2024-01-06 to 2024-01-10 is 5 of the 10 operation days, so half
        // of each sum. Quantity takes SIM-CH1 only, 10 × 0.5 = 5; with tax (20 + 4) × 0.5 = 12;
        // without tax (10 + 2) × 0.5 = 6; SIM-CH3 adds nothing.
        assertPeriod(data.get(0), "partial_data", "2024-01-06", "2024-01-10", "5", "12", "6");
        assertEquals("2024-01-15", data.get(0).getCreationDate());
        // February has no overlap with the operations, so every sum is zero and both dates are
        // empty.
        assertPeriod(data.get(1), "no_data", null, null, "0", "0", "0");
        assertNull(data.get(1).getCreationDate());
        assertEquals(2L, data.get(1).getPeriodId());
        assertPeriod(data.get(2), "all_data", "2024-01-01", "2024-01-10", "10", "24", "12");
        // Here 2 of the 10 days overlap: 10 × 0.2 = 2, 24 × 0.2 = 4.8, 12 × 0.2 = 2.4. The period
        // starts before the subscription date, and the expected status is err_date.
        assertPeriod(data.get(3), "err_date", "2024-01-01", "2024-01-02", "2", "4.8", "2.4");
    }

    @Test
    void answersMissingParametersAndUnknownSubscriptions() {
        ObrotoSimulatedBillingApi api = Host.get(ObrotoSimulatedBillingApi.class);
        // Here the code is blank and there are no periods, and the message names subscriptionCode.
        assertEquals("Missing Parameter subscriptionCode", api.getSimulatedBilling(request(" ")).getMessage());
        SimulatedBillingActionStatus unknown = api.getSimulatedBilling(request("SIM-NONE", "2024-01-01", "2024-01-31"));
        assertEquals(SimulatedBillingStatusEnum.FAILED, unknown.getStatus());
        assertEquals("No subscription found with code SIM-NONE", unknown.getMessage());
        assertEquals("Missing Parameter periods", api.getSimulatedBilling(request("SIM-SUB")).getMessage());
        // A known subscription without operations still succeeds, with no_data as its message.
        SimulatedBillingActionStatus empty = api.getSimulatedBilling(request("SIM-EMPTY", "2024-01-01", "2024-01-31"));
        assertEquals(SimulatedBillingStatusEnum.SUCCESS, empty.getStatus());
        assertEquals("no_data", empty.getMessage());
    }
}
