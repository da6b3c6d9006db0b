// Stand-in of the platform's custom field template API.
package org.cyberix.api;

import jakarta.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.api.dto.CustomFieldTemplateDto;
import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.custom.CustomFieldStorageTypeEnum;
import org.cyberix.service.crm.impl.CustomFieldTemplateService;

public class CustomFieldTemplateApi extends BaseApi {

    @Inject
    private CustomFieldTemplateService customFieldTemplateService;

    /** Creates a template; it applies to the entity class given, else to the one of the DTO. */
    public void create(CustomFieldTemplateDto dto, String appliesTo) throws BusinessException {
        String target = appliesTo != null ? appliesTo : dto.getAppliesTo();
        if (customFieldTemplateService.findByAppliesTo(target).containsKey(dto.getCode())) {
            throw new BusinessException("Custom field template " + dto.getCode() + " already exists for " + target);
        }
        CustomFieldTemplate cft = new CustomFieldTemplate();
        cft.setCode(dto.getCode());
        cft.setDescription(dto.getDescription());
        cft.setFieldType(dto.getFieldType());
        cft.setStorageType(dto.getStorageType() != null ? dto.getStorageType() : CustomFieldStorageTypeEnum.SINGLE);
        cft.setAppliesTo(target);
        customFieldTemplateService.create(cft);
    }
}
