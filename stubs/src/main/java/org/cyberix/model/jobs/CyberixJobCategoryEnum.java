// Stand-in of the platform's job categories.
package org.cyberix.model.jobs;

public enum CyberixJobCategoryEnum implements JobCategoryEnum {
    MEDIATION, RATING, INVOICING, WALLET, ACCOUNT_RECEIVABLES, DUNNING, REPORTING, MISC, UTILS, ACCOUNTING;

    @Override
    public String getName() {
        return name();
    }
}
