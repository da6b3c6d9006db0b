package com.obroto.api.dto;

import java.io.Serializable;

/**
 * A generic data query: the select list, the rest of the SQL after it, the sort and the page.
 */
public class CustomGenericApiRequestDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Everything after the select list, e.g. {@code from billing_subscription where ...}.
     */
    private String nativeSqlQuery;

    /**
     * The select list, comma separated; its names are the keys of each line.
     */
    private String fields;

    /**
     * Appended after "order by" exactly as given. It is used only when sortOrder is also
     * non-blank.
     */
    private String sortBy;

    /**
     * Appended after sortBy, e.g. "asc" or "desc". It is ignored unless sortBy is non-blank.
     */
    private String sortOrder;

    /**
     * Rows to skip; 0 skips none.
     */
    private int offset;

    /**
     * Rows to return at most; 0 returns all.
     */
    private int limit;

    public String getNativeSqlQuery() {
        return nativeSqlQuery;
    }

    public void setNativeSqlQuery(String nativeSqlQuery) {
        this.nativeSqlQuery = nativeSqlQuery;
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getSortBy() {
        return sortBy;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

}
