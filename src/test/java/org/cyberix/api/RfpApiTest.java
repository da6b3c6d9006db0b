/*
 * Drives the RFP update and archive endpoints through Host and checks both the responses and the
 * stored row. The happy path first persists an RFP in its own transaction so that it has an id. It
 * then updates and archives that RFP inside further transactions and reads the columns back with
 * plain SQL. The other test checks the 400 and 404 answers for unparsable and absent ids.
 */
package org.cyberix.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.ws.rs.core.Response;

import org.cyberix.api.dto.rfp.RfpDto;
import org.cyberix.api.dto.rfp.RfpResponseDto;
import org.cyberix.host.Host;
import org.cyberix.model.rfp.Rfp;
import org.junit.jupiter.api.Test;

class RfpApiTest {

    /**
     * Returns the stored columns in select order; getSingleResult throws if no row has this id.
     */
    private static Object[] row(Long id) {
        return (Object[]) Host.em().createNativeQuery("select prospect_name, supply_year, archived from rfp where id = ?1").setParameter(1, id)
                .getSingleResult();
    }

    @Test
    void updatesAndArchivesAnRfp() {
        Rfp rfp = new Rfp();
        rfp.setProspectName("Old");
        Host.inTransaction(() -> {
            Host.em().persist(rfp);
            return null;
        });
        RfpApi api = Host.get(RfpApi.class);
        RfpDto dto = new RfpDto();
        dto.setProspectName("Prospect");
        dto.setSupplyYear(2026);
        Response r = Host.inTransaction(() -> api.updateRfp(String.valueOf(rfp.getId()), dto));
        assertEquals(200, r.getStatus());
        assertEquals("Rfp updated successfully", ((RfpResponseDto) r.getEntity()).getMessage());
        // assertArrayEquals compares with equals, so the year must come back as an Integer and the
        // flag as a Boolean; a Long 2026 would not match.
        assertArrayEquals(new Object[] { "Prospect", 2026, false }, row(rfp.getId()));
        assertEquals(200, Host.inTransaction(() -> api.archiveRfp(String.valueOf(rfp.getId()), true)).getStatus());
        assertEquals(true, row(rfp.getId())[2]);
    }

    @Test
    void refusesABadIdAndAnUnknownRfp() {
        RfpApi api = Host.get(RfpApi.class);
        Response bad = api.updateRfp("12a", new RfpDto());
        assertEquals(400, bad.getStatus());
        assertEquals("The id should be a Long", ((RfpResponseDto) bad.getEntity()).getMessage());
        assertEquals(400, api.archiveRfp("x", true).getStatus());
        // An id that parses as a Long but matches no RFP gives 404 rather than 400.
        Response missing = api.archiveRfp("987654321", true);
        assertEquals(404, missing.getStatus());
        assertEquals("Rfp not found", ((RfpResponseDto) missing.getEntity()).getMessage());
        assertEquals(404, api.updateRfp("987654321", new RfpDto()).getStatus());
    }
}
