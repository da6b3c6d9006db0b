/*
 * Checks that toString stays empty until a file name is set, while warnings counted before then
 * still add up, so two addItemWarn calls show nbItemsWarn=2.
 */
package org.cyberix.admin.sepa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CustomDDRejectFileInfosTest {

    @Test
    void addsTheWarningsToTheTextOfAReadFileOnly() {
        CustomDDRejectFileInfos infos = new CustomDDRejectFileInfos();
        infos.addItemWarn();
        assertEquals("", infos.toString());
        infos.setFileName("rejets_0101.xml");
        infos.setNbItemsKo(3);
        infos.addItemWarn();
        assertEquals("DDRejectFileInfos [fileName=rejets_0101.xml, nbItemsOk=0, nbItemsKo=3] CustomDDRejectFileInfos [nbItemsWarn=2]", infos.toString());
    }
}
