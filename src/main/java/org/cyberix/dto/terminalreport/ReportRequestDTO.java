/*
 * Carries a sales report request made of sales org, month, customer and a list of sales entries.
 * It can also turn a file name and status into a custom entity instance. Lombok generates the
 * accessors, and each setter returns this. toCustomEntity reads none of the object's own fields.
 */
package org.cyberix.dto.terminalreport;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.api.dto.CustomEntityInstanceDto;
import org.cyberix.api.dto.CustomFieldDto;
import org.cyberix.api.dto.CustomFieldsDto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ReportRequestDTO {

    private String salesOrg;
    private String month;
    private String gidate;
    private String customerId;
    private String commandPost;
    private List<ReportSalesRequestDTO> sales;

    /**
     * Uses the customerId argument, which shadows the field, as the entity code under cet code
     * SLM_FILE. It adds FILENAME, then STATUS, as string custom fields, and null arguments are
     * stored unchanged.
     */
    public CustomEntityInstanceDto toCustomEntity(String customerId, String filename, String status) {
        CustomEntityInstanceDto ceiDto = new CustomEntityInstanceDto();
        ceiDto.setCode(customerId);
        ceiDto.setCetCode("SLM_FILE");

        List<CustomFieldDto> customField = new ArrayList<>();

        CustomFieldDto customEntityFilename = new CustomFieldDto();
        customEntityFilename.setCode("FILENAME");
        customEntityFilename.setStringValue(filename);

        customField.add(customEntityFilename);

        CustomFieldDto customEntityStatus = new CustomFieldDto();
        customEntityStatus.setCode("STATUS");
        customEntityStatus.setStringValue(status);

        customField.add(customEntityStatus);

        CustomFieldsDto customFieldsDto = new CustomFieldsDto();
        customFieldsDto.setCustomField(customField);

        ceiDto.setCustomFields(customFieldsDto);

        return ceiDto;
    }
}
