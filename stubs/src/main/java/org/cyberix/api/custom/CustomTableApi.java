// Stand-in of the platform's custom table API: rows of a custom table (the table named by its code) written and searched.
package org.cyberix.api.custom;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.inject.Inject;

import org.cyberix.admin.util.pagination.PaginationConfiguration;
import org.cyberix.api.BaseApi;
import org.cyberix.api.dto.custom.CustomTableDataResponseDto;
import org.cyberix.api.dto.custom.CustomTableRecordDto;
import org.cyberix.api.dto.custom.UnitaryCustomTableDataDto;
import org.cyberix.api.dto.response.PagingAndFiltering;
import org.cyberix.service.custom.CustomTableService;

public class CustomTableApi extends BaseApi {

    @Inject
    private CustomTableService customTableService;

    /** Writes a row; returns its id. */
    public Long create(UnitaryCustomTableDataDto dto) {
        return customTableService.create(dto.getCustomTableCode(), dto.getValue().getValues());
    }

    /**
     * The rows matching the filters, each value by its lower-case field name. A date with no time of day matches the
     * whole day.
     */
    public CustomTableDataResponseDto list(String customTableCode, PagingAndFiltering pagingAndFiltering) {
        PaginationConfiguration config = new PaginationConfiguration(null);
        for (Map.Entry<String, Object> filter : pagingAndFiltering.getFilters().entrySet()) {
            if (filter.getValue() instanceof Date day && isMidnight(day)) {
                config.getFilters().put("fromRange " + filter.getKey(), day);
                config.getFilters().put("toRange " + filter.getKey(), new Date(day.getTime() + 24L * 3600 * 1000 - 1));
            } else {
                config.getFilters().put(filter.getKey(), filter.getValue());
            }
        }
        CustomTableDataResponseDto response = new CustomTableDataResponseDto();
        response.getCustomTableData().setCustomTableCode(customTableCode);
        for (Map<String, Object> row : customTableService.list(customTableCode, config)) {
            CustomTableRecordDto record = new CustomTableRecordDto();
            record.setValues(row);
            response.getCustomTableData().getValues().add(record);
        }
        return response;
    }

    private static boolean isMidnight(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0 && calendar.get(Calendar.SECOND) == 0
                && calendar.get(Calendar.MILLISECOND) == 0;
    }
}
