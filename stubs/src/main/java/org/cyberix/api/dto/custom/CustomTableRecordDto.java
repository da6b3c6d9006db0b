// Stand-in of the platform's custom table row DTO: the values by field.
package org.cyberix.api.dto.custom;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CustomTableRecordDto {

    private Map<String, Object> values;
}
