// Stand-in of the platform's pagination and filters of a list query.
package org.cyberix.admin.util.pagination;

import java.util.HashMap;
import java.util.Map;

public class PaginationConfiguration {

    private final Map<String, Object> filters;
    private Integer firstRow;
    private Integer numberOfRows;
    private String sortField;
    private boolean ascending = true;

    public PaginationConfiguration(Map<String, Object> filters) {
        this.filters = filters == null ? new HashMap<>() : filters;
    }

    public PaginationConfiguration(Integer firstRow, Integer numberOfRows, Map<String, Object> filters, String sortField, boolean ascending) {
        this(filters);
        this.firstRow = firstRow;
        this.numberOfRows = numberOfRows;
        this.sortField = sortField;
        this.ascending = ascending;
    }

    public Map<String, Object> getFilters() {
        return filters;
    }

    public Integer getFirstRow() {
        return firstRow;
    }

    public Integer getNumberOfRows() {
        return numberOfRows;
    }

    public String getSortField() {
        return sortField;
    }

    public boolean isAscending() {
        return ascending;
    }
}
