// Stand-in of the platform's custom field template in the API.
package org.cyberix.api.dto;

import org.cyberix.model.crm.custom.CustomFieldStorageTypeEnum;
import org.cyberix.model.crm.custom.CustomFieldTypeEnum;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CustomFieldTemplateDto {

    private String code;
    private String description;
    private CustomFieldTypeEnum fieldType;
    private CustomFieldStorageTypeEnum storageType;
    private String appliesTo;
}
