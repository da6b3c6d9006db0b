// Stand-in of the platform's search criteria of an API list call.
package org.cyberix.api.dto.response;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PagingAndFiltering {

    private Map<String, Object> filters = new HashMap<>();
    private Integer offset;
    private Integer limit;
    private String sortBy;
}
