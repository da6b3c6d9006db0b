// Stand-in of the platform's DTO of one row to write in a custom table.
package org.cyberix.api.dto.custom;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UnitaryCustomTableDataDto {

    private String customTableCode;
    private CustomTableRecordDto value;
}
