// Stand-in of the platform's title in the API.
package org.cyberix.api.dto.response;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TitleDto {

    private String code;
}
