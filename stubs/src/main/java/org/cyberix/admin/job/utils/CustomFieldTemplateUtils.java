// Stand-in of the platform's builder of the CF templates that jobs declare.
package org.cyberix.admin.job.utils;

import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.model.crm.custom.CustomFieldTypeEnum;

public class CustomFieldTemplateUtils {

    /** An active, optional CF template with no default value. */
    public static CustomFieldTemplate buildCF(String code, String description, CustomFieldTypeEnum type, String guiPosition, String appliesTo) {
        return buildCF(code, description, type, guiPosition, null, appliesTo);
    }

    /** An active, optional CF template. */
    public static CustomFieldTemplate buildCF(String code, String description, CustomFieldTypeEnum type, String guiPosition, String defaultValue,
            String appliesTo) {
        CustomFieldTemplate cft = new CustomFieldTemplate();
        cft.setCode(code);
        cft.setDescription(description);
        cft.setFieldType(type);
        cft.setGuiPosition(guiPosition);
        cft.setDefaultValue(defaultValue);
        cft.setAppliesTo(appliesTo);
        cft.setActive(true);
        cft.setValueRequired(false);
        return cft;
    }
}
