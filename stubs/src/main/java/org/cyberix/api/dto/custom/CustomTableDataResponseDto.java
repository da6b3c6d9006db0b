// Stand-in of the platform's answer to a custom table search.
package org.cyberix.api.dto.custom;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CustomTableDataResponseDto {

    private CustomTableDataDto customTableData = new CustomTableDataDto();
}
