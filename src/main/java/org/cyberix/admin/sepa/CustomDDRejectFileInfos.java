/*
 * Extends the direct-debit reject file summary with a count of warning items, which callers either
 * set outright or raise one at a time, and appends that count to the parent's text form.
 */
package org.cyberix.admin.sepa;

import org.apache.commons.lang3.StringUtils;

public class CustomDDRejectFileInfos extends DDRejectFileInfos {
    
    /** le nombre d'elements en avertissement */
    private int nbItemsWarn = 0;
    
    public CustomDDRejectFileInfos() {
        super();
    }
    
    /**
     * @return the nbItemsWarn
     */
    public int getNbItemsWarn() {
        return nbItemsWarn;
    }
    
    /**
     * @param nbItemsWarn the nbItemsWarn to set
     */
    public void setNbItemsWarn(int nbItemsWarn) {
        this.nbItemsWarn = nbItemsWarn;
    }
    
    public void addItemWarn() {
        this.nbItemsWarn++;
    }
    
    
    @Override
    public String toString() {
        String superToString = super.toString();
        if (StringUtils.isNotBlank(superToString)) {
            // With nbItemsWarn at 3, the parent text gets " CustomDDRejectFileInfos
            // [nbItemsWarn=3]" appended; a blank parent text returns "" without the count.
            return superToString.concat(" CustomDDRejectFileInfos [nbItemsWarn=").concat("" + nbItemsWarn).concat("]");
        }
        return "";
    }
    
}
