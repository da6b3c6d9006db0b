// Stand-in of the platform's DTO of the custom fields of an entity.
package org.cyberix.api.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class CustomFieldsDto {
    private List<CustomFieldDto> customField = new ArrayList<>();
}
