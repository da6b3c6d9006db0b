/*
 * Exercises the cheque énergie check through its REST resource and two API classes, against one
 * customer chain with an active and a terminated subscription. The chain is persisted once for all
 * tests. The checks cover valid and invalid couples, malformed requests and the required role. Two
 * tests remove the role from the current user's role set and restore it in a finally block, so the
 * other tests keep it.
 */
package org.cyberix.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.cyberix.api.dto.chequeEnergie.ChequeEnergieActionStatus;
import org.cyberix.api.dto.chequeEnergie.ChequeEnergieActionStatusCheque;
import org.cyberix.api.dto.chequeEnergie.ChequeEnergieActionStatusChequeResult;
import org.cyberix.api.dto.chequeEnergie.ChequeEnergieDto;
import org.cyberix.api.dto.chequeEnergie.CoupleDTO;
import org.cyberix.api.rest.impl.ChequeEnergieRsImpl;
import org.cyberix.host.Host;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.crm.Customer;
import org.cyberix.model.payments.CustomerAccount;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChequeEnergieTest {

    /**
     * The expected reference is read from the host settings, with an empty string as the default,
     * and every request meant to pass uses it.
     */
    private static final String REF = Host.setting("ce.reference", "");

    @BeforeAll
    static void data() {
        Host.inTransaction(() -> {
            Customer customer = new Customer();
            customer.setCode("CE-CUST");
            Host.em().persist(customer);
            CustomerAccount ca = new CustomerAccount();
            ca.setCode("CE-CA");
            ca.setCustomer(customer);
            Host.em().persist(ca);
            BillingAccount ba = new BillingAccount();
            ba.setCode("CE-BA");
            ba.setCustomerAccount(ca);
            Host.em().persist(ba);
            UserAccount ua = new UserAccount();
            ua.setCode("CE-UA");
            ua.setBillingAccount(ba);
            Host.em().persist(ua);
            for (String code : new String[] { "CE-SUB-ACTIVE", "CE-SUB-ENDED" }) {
                Subscription sub = new Subscription();
                sub.setCode(code);
                sub.setUserAccount(ua);
                sub.setTerminationDate(code.endsWith("ENDED") ? new Date() : null);
                Host.em().persist(sub);
            }
            return null;
        });
    }

    /**
     * The couples are copied into an ArrayList, so the DTO holds a mutable list rather than the
     * fixed-size list List.of gives.
     */
    private static ChequeEnergieDto request(String reference, CoupleDTO... couples) {
        ChequeEnergieDto dto = new ChequeEnergieDto();
        dto.setReference(reference);
        dto.setCouples(new ArrayList<>(List.of(couples)));
        return dto;
    }

    /**
     * Casts the response entity to ChequeEnergieActionStatus. This only works for answers whose
     * entity has that type.
     */
    private static String message(Response r) {
        return ((ChequeEnergieActionStatus) r.getEntity()).getMessage();
    }

    @Test
    void checksCouplesThroughTheRestResource() {
        ChequeEnergieRsImpl rs = Host.get(ChequeEnergieRsImpl.class);
        Response ok = rs.getChequeEnergie(request(REF, new CoupleDTO("CE-SUB-ACTIVE", "CE-CUST")));
        assertEquals(200, ok.getStatus());
        assertEquals("Les données sont valides", message(ok));

        CoupleDTO ended = new CoupleDTO("CE-SUB-ENDED", "CE-CUST");
        CoupleDTO otherCustomer = new CoupleDTO("CE-SUB-ACTIVE", "OTHER");
        // Four couples are sent: one valid, the ended subscription twice and an active
        // subscription paired with a customer that does not own it. The answer is compared as a
        // Set, so the duplicate ended couple counts once.
        Response invalid = rs.getChequeEnergie(request(REF, new CoupleDTO("CE-SUB-ACTIVE", "CE-CUST"), ended, otherCustomer,
                new CoupleDTO("CE-SUB-ENDED", "CE-CUST")));
        assertEquals(400, invalid.getStatus());
        ChequeEnergieActionStatusCheque cheque = (ChequeEnergieActionStatusCheque) invalid.getEntity();
        // A refusal caused by invalid couples carries result "1"; the oversized request below
        // carries "0" instead.
        assertEquals("1", cheque.getResult());
        assertEquals(Set.of(ended, otherCustomer), cheque.getCouples());
    }

    @Test
    void refusesBadRequests() {
        ObrotoChequeEnergieApi api = Host.get(ObrotoChequeEnergieApi.class);
        // Each request fixes one more field than the one before: null body, blank reference, wrong
        // reference, then the right reference with no couples.
        assertEquals("Missing Parameter chequeEnergieDto", message(api.getChequeEnergie(null)));
        assertEquals("Missing Parameter reference", message(api.getChequeEnergie(request(" "))));
        assertEquals("la valeur de la reference n'est pas valide", message(api.getChequeEnergie(request("WRONG"))));
        assertEquals("Missing Parameter bloc couples", message(api.getChequeEnergie(request(REF))));
        // A single couple with an empty first field makes the whole request fail with 400, even
        // though the other couple is valid.
        Response blank = api.getChequeEnergie(request(REF, new CoupleDTO("CE-SUB-ACTIVE", "CE-CUST"), new CoupleDTO("", "CE-CUST")));
        assertEquals(400, blank.getStatus());
        assertEquals("Missing Parameter champ1 et/ou champ2", message(blank));

        // 1001 copies of the same couple are refused with 400 and result "0" through the
        // ChequeEnergieActionStatusChequeResult entity.
        CoupleDTO[] many = new CoupleDTO[1001];
        java.util.Arrays.fill(many, new CoupleDTO("A", "B"));
        Response tooMany = api.getChequeEnergie(request(REF, many));
        assertEquals(400, tooMany.getStatus());
        assertEquals("0", ((ChequeEnergieActionStatusChequeResult) tooMany.getEntity()).getResult());
    }

    @Test
    void refusesAUserWithoutTheRole() {
        // This changes the role set that Host.currentUser() returns, so the role must be added
        // back even when an assertion fails.
        Set<String> roles = Host.currentUser().getRoles();
        roles.remove("APIChqNRJAccess");
        try {
            Response r = Host.get(ObrotoChequeEnergieApi.class).getChequeEnergie(request(REF, new CoupleDTO("CE-SUB-ACTIVE", "CE-CUST")));
            assertEquals(400, r.getStatus());
            assertEquals("User does not have required role", message(r));
        } finally {
            roles.add("APIChqNRJAccess");
        }
    }

    @Test
    void obrotoCopyChecksTheRoleAndACouple() {
        // The com.obroto copy of the API accepts the valid request with 200, but answers a missing
        // role with 401 where the org.cyberix API answers 400.
        com.obroto.api.ObrotoChequeEnergieApi api = Host.get(com.obroto.api.ObrotoChequeEnergieApi.class);
        ChequeEnergieDto valid = request(REF, new CoupleDTO("CE-SUB-ACTIVE", "CE-CUST"));
        assertEquals(200, api.getChequeEnergie(valid).getStatus());
        Set<String> roles = Host.currentUser().getRoles();
        roles.remove("APIChqNRJAccess");
        try {
            assertEquals(401, api.getChequeEnergie(valid).getStatus());
        } finally {
            roles.add("APIChqNRJAccess");
        }
    }
}
