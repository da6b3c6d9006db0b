// Stand-in of the platform's DTO of a custom entity instance.
package org.cyberix.api.dto;

import lombok.Data;

@Data
public class CustomEntityInstanceDto {
    private String code;
    private String description;
    private String cetCode;
    private CustomFieldsDto customFields;
}
