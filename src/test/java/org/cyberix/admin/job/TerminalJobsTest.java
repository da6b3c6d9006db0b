/*
 * Runs the GEMS daily report job bean and then the terminal counter activation job bean against
 * data the test persists itself. Setup, the report and each check run in separate transactions
 * through Host.inTransaction, so each step reads what the previous one committed. The report
 * applies a decommission, a lost and two swaps, one of them on an unknown serial. The counter job
 * then runs twice over the same two subscription ids, and the test checks the terminals' counters
 * and dates afterwards.
 */
package org.cyberix.admin.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.cyberix.admin.job.gemsdailyreport.async.AsyncGemsDailyReportJobBean;
import org.cyberix.admin.job.terminalcounteractivationincrease.async.AsyncTerminalCounterActivationJobBean;
import org.cyberix.dto.terminal.action.declostswap.DecListSwapDTO;
import org.cyberix.dto.terminal.action.declostswap.DecomissionListSwapDTO;
import org.cyberix.host.Host;
import org.cyberix.model.Terminal;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.service.terminal.TerminalService;
import org.junit.jupiter.api.Test;

/** The GEMS daily report (decommission, lost, swap) and the terminal counter activation. */
class TerminalJobsTest {

    /**
     * Persists a subscription with the given code and one terminal per serial, linked to it. It
     * must run inside a transaction because it uses Host.em() directly.
     */
    private static Subscription subscription(String code, String... serials) {
        Subscription sub = new Subscription();
        sub.setCode(code);
        Host.em().persist(sub);
        for (String serial : serials) {
            Terminal terminal = new Terminal();
            terminal.setSerialNumber(serial);
            terminal.setSubscription(sub);
            Host.em().persist(terminal);
        }
        return sub;
    }

    private static Terminal terminal(String serial) {
        return Host.get(TerminalService.class).findTerminalBySerialNumber(serial);
    }

    @Test
    void appliesTheGemsDailyReportThenCountsActiveTerminals() throws Exception {
        Date may = new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-31");
        Date june = new SimpleDateFormat("yyyy-MM-dd").parse("2024-06-30");
        // The ids are returned from the transaction so that the counter job can be given them
        // later, after this setup has been committed.
        List<Long> subscriptions = Host.inTransaction(() -> {
            Subscription sub1 = subscription("TJ-SUB1", "TJ-SN1", "TJ-SN2", "TJ-SN3");
            // Two service instances of quantity 3 each on TJ-SUB1; the decommission is later
            // checked to bring the second one down to 2.
            for (int i = 0; i < 2; i++) {
                ServiceInstance si = new ServiceInstance();
                si.setSubscription(sub1);
                si.setQuantity(new BigDecimal(3));
                sub1.getServiceInstances().add(si);
                Host.em().persist(si);
            }
            // Two wallet operations on TJ-SUB1, one at the June date and one at the May date, both
            // on the subscription whose terminals the report changes.
            for (Date date : List.of(june, may)) {
                WalletOperation wo = new WalletOperation();
                wo.setSubscription(sub1);
                wo.setOperationDate(date);
                Host.em().persist(wo);
            }
            return List.of(sub1.getId(), subscription("TJ-SUB2", "TJ-SN4").getId());
        });

        AsyncGemsDailyReportJobBean gems = Host.get(AsyncGemsDailyReportJobBean.class);
        JobExecutionResultImpl result = new JobExecutionResultImpl();
        List<String> messages = new ArrayList<>();
        Host.inTransaction(() -> {
            // TJ-SN-X has no terminal, so the decommission handles it as an error item and adds a
            // message, while TJ-SN1 still succeeds.
            assertEquals("DECOMMISSION OK", gems.decomission(List.of(new DecomissionListSwapDTO().setSerialNumbers(List.of("TJ-SN1", "TJ-SN-X"))), result,
                    messages, june).get());
            gems.lost(List.of(new DecomissionListSwapDTO().setSerialNumbers(List.of("TJ-SN2"))), result, messages, june);
            gems.swap(List.of(new DecListSwapDTO().setOldSN("TJ-SN3").setNewSN("TJ-SN5"), new DecListSwapDTO().setOldSN("TJ-SN-Y").setNewSN("TJ-SN6")),
                    result, messages, june);
            return null;
        });
        // Three items succeed (TJ-SN1 decommissioned, TJ-SN2 lost, TJ-SN3 swapped to TJ-SN5) and
        // two fail (TJ-SN-X and TJ-SN-Y), all counted on the one shared result.
        assertEquals(List.of(3L, 2L), List.of(result.getNbItemsCorrectlyProcessed(), result.getNbItemsProcessedWithError()));
        assertEquals(List.of("Decomission FAIL / Serial doesn’t exist [TJ-SN-X].", "Swap FAIL / Serial doesn’t exist [TJ-SN-Y], NewSN [TJ-SN6] not applyed."),
                messages);
        Host.inTransaction(() -> {
            assertEquals(List.of("DECOMMISSIONED", "LOST"), List.of(terminal("TJ-SN1").getStatus(), terminal("TJ-SN2").getStatus()));
            assertEquals(june, terminal("TJ-SN1").getEndDate());
            // The decommission of TJ-SN1 leaves the subscription's second service instance at 2 of
            // its original 3.
            assertEquals(new BigDecimal(2), terminal("TJ-SN1").getSubscription().getServiceInstances().get(1).getQuantity());
            // The new serial TJ-SN5 from the swap ends up on the old terminal's subscription.
            assertEquals("TJ-SUB1", terminal("TJ-SN5").getSubscription().getCode());
            return null;
        });

        AsyncTerminalCounterActivationJobBean counter = Host.get(AsyncTerminalCounterActivationJobBean.class);
        // Both runs report one error, but only the first reports one item processed correctly; the
        // second run finds nothing left to count, so TJ-SN5's counter stays at 1.
        for (int run = 0; run < 2; run++) {
            JobExecutionResultImpl counted = new JobExecutionResultImpl();
            Host.inTransaction(() -> counter.launchAndForget(subscriptions, counted).get());
            assertEquals(List.of(run == 0 ? 1L : 0L, 1L), List.of(counted.getNbItemsCorrectlyProcessed(), counted.getNbItemsProcessedWithError()));
        }
        Host.inTransaction(() -> {
            assertEquals(1, terminal("TJ-SN5").getActivationCounter());
            assertEquals(june, terminal("TJ-SN5").getActivationCounterDate());
            assertEquals(0, terminal("TJ-SN4").getActivationCounter());
            return null;
        });
    }
}
