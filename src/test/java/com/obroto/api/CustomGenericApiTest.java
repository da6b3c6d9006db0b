/*
 * Exercises CustomGenericApi.findData against real rows. Three subscriptions are stored once for
 * the class, and each test goes through find, which fixes the sort to code descending so row
 * positions are known. Assertions read the HTTP status and the CustomGenericApiDto carried as the
 * Response entity.
 */
package com.obroto.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.cyberix.host.Host;
import org.cyberix.model.billing.Subscription;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obroto.api.dto.CustomGenericApiDto;
import com.obroto.api.dto.CustomGenericApiRequestDto;
import com.obroto.api.dto.CustomUnitGenericApiDto;

class CustomGenericApiTest {

    /**
     * Runs once before all tests in one transaction, so both tests see the same GEN-A, GEN-B and
     * GEN-C rows.
     */
    @BeforeAll
    static void data() {
        Host.inTransaction(() -> {
            for (String code : new String[] { "GEN-A", "GEN-B", "GEN-C" }) {
                Subscription sub = new Subscription();
                sub.setCode(code);
                sub.setDescription("d" + code);
                Host.em().persist(sub);
            }
            return null;
        });
    }

    private static Response find(String fields, String sql, int offset, int limit) {
        CustomGenericApiRequestDto request = new CustomGenericApiRequestDto();
        request.setFields(fields);
        request.setNativeSqlQuery(sql);
        // Descending by code, the GEN- rows come as GEN-C, GEN-B, GEN-A, which the paging checks
        // depend on.
        request.setSortBy("code");
        request.setSortOrder("desc");
        request.setOffset(offset);
        request.setLimit(limit);
        return Host.get(CustomGenericApi.class).findData(request);
    }

    @Test
    void findsAPageOfRows() {
        // Offset 1 with limit 1 skips GEN-C and returns only GEN-B; the total is expected to be 1,
        // the row count of this page.
        Response r = find("code,description", "from billing_subscription where code like 'GEN-%'", 1, 1);
        assertEquals(200, r.getStatus());
        CustomGenericApiDto dto = (CustomGenericApiDto) r.getEntity();
        assertEquals("SUCCESS", dto.getMessage());
        assertEquals(1, dto.getTotal());
        assertEquals(1, dto.getOffset());
        List<CustomUnitGenericApiDto> data = dto.getData();
        // Each line maps the requested field names to that row's values, so only the listed
        // columns appear.
        assertEquals(Map.of("code", "GEN-B", "description", "dGEN-B"), data.get(0).getLine());
        CustomGenericApiDto single = (CustomGenericApiDto) find("code", "from billing_subscription where code like 'GEN-%'", 0, 0).getEntity();
        assertEquals(Map.of("code", "GEN-C"), single.getData().get(0).getLine());
    }

    @Test
    void answersNoDataMissingParametersAndBadSql() {
        Response none = find("code,description", "from billing_subscription where code = 'NONE'", 0, 0);
        assertEquals(200, none.getStatus());
        assertEquals("Pas de données trouveés pour cette requête", ((CustomGenericApiDto) none.getEntity()).getMessage());
        // A blank query is treated as missing and gives status 400 with the nativeSqlQuery
        // message.
        Response noSql = find("code", " ", 0, 0);
        assertEquals(400, noSql.getStatus());
        assertEquals("Missing Mandatory Parameter nativeSqlQuery", ((CustomGenericApiDto) noSql.getEntity()).getMessage());
        assertEquals("Missing Mandatory Parameter fields", ((CustomGenericApiDto) find("", "from x", 0, 0).getEntity()).getMessage());
        // A field that is not a column of the table gives 400 with a message that names it.
        Response bad = find("code,nope", "from billing_subscription", 0, 0);
        assertEquals(400, bad.getStatus());
        assertTrue(((CustomGenericApiDto) bad.getEntity()).getMessage().contains("nope"));
    }
}
