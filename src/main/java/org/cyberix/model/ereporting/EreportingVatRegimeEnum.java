package org.cyberix.model.ereporting;

/**
 * VAT regime of a seller: it sets the length of the e-reporting periods and the schema version of the documents.
 */
public enum EreportingVatRegimeEnum {
    /** Monthly VAT returns: one e-reporting period a month. */
    MONTHLY(1, "1.0"),
    /** Quarterly VAT returns: one e-reporting period a quarter. */
    QUARTERLY(3, "1.0");

    /**
     * Months per period. For example, a monthly period starting 1 March ends, exclusive, on 1
     * April.
     */
    private final int periodMonths;

    private final String pinnedSchemaVersion;

    EreportingVatRegimeEnum(int periodMonths, String pinnedSchemaVersion) {
        this.periodMonths = periodMonths;
        this.pinnedSchemaVersion = pinnedSchemaVersion;
    }

    /**
     * The code is the constant name, e.g. "MONTHLY".
     */
    public String getCode() {
        return name();
    }

    public int getPeriodMonths() {
        return periodMonths;
    }

    public String getPinnedSchemaVersion() {
        return pinnedSchemaVersion;
    }
}
