// Stand-in of the platform's DTO of one custom field value.
package org.cyberix.api.dto;

import java.util.Date;

import lombok.Data;

@Data
public class CustomFieldDto {
    private String code;
    private String stringValue;
    private Long longValue;
    private Double doubleValue;
    private Boolean booleanValue;
    private Date dateValue;
}
