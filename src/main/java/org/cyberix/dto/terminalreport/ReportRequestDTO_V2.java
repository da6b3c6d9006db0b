/*
 * Second form of the sales report request, with the same fields minus commandPost. Jackson skips
 * unknown JSON properties here, so a payload that still carries commandPost is read without error
 * and that value is dropped. The same file-status entity mapping is kept.
 */
package org.cyberix.dto.terminalreport;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.api.dto.CustomEntityInstanceDto;
import org.cyberix.api.dto.CustomFieldDto;
import org.cyberix.api.dto.CustomFieldsDto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportRequestDTO_V2 {

    private String salesOrg;
    private String month;
    private String gidate;
    private String customerId;
    private List<ReportSalesRequestDTO_V2> sales;

    /**
     * Same mapping as the first form: the customerId argument, not the field, becomes the entity
     * code, with cet code SLM_FILE. FILENAME and STATUS follow in that order.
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
