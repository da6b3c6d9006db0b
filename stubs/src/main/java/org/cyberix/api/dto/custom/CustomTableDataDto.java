// Stand-in of the platform's rows of a custom table.
package org.cyberix.api.dto.custom;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CustomTableDataDto {

    private String customTableCode;
    private List<CustomTableRecordDto> values = new ArrayList<>();
}
