// Stand-in of the platform's custom field template service.
package org.cyberix.service.crm.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyberix.model.crm.CustomFieldTemplate;
import org.cyberix.service.base.BusinessService;

public class CustomFieldTemplateService extends BusinessService<CustomFieldTemplate> {

    /** The templates of an entity class ("Customer", "JobInstance_X"…), by code. */
    public Map<String, CustomFieldTemplate> findByAppliesTo(String appliesTo) {
        Map<String, CustomFieldTemplate> templates = new LinkedHashMap<>();
        for (CustomFieldTemplate cft : getEntityManager().createQuery("select t from CustomFieldTemplate t where t.appliesTo = :appliesTo order by t.id",
                CustomFieldTemplate.class).setParameter("appliesTo", appliesTo).getResultList()) {
            templates.put(cft.getCode(), cft);
        }
        return templates;
    }
}
