// Stand-in of the platform's information on a SEPA direct-debit reject file: its name and counts.
package org.cyberix.admin.sepa;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DDRejectFileInfos {

    private String fileName;
    private int nbItemsOk;
    private int nbItemsKo;

    /** The text of the file's information; empty while no file is read. */
    @Override
    public String toString() {
        return fileName == null || fileName.isBlank() ? "" : "DDRejectFileInfos [fileName=" + fileName + ", nbItemsOk=" + nbItemsOk + ", nbItemsKo=" + nbItemsKo + "]";
    }
}
