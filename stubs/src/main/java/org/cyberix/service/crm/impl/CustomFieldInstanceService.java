// Stand-in of the platform's custom field value service: reads and writes the CF values of an entity.
package org.cyberix.service.crm.impl;

import java.util.Date;

import org.cyberix.model.BusinessCFEntity;

public class CustomFieldInstanceService {

    public Object getCFValue(BusinessCFEntity entity, String code) {
        return entity.getCfValue(code);
    }

    public Object getCFValue(BusinessCFEntity entity, String code, Date date) {
        return entity.getCfValue(code, date);
    }

    public void setCFValue(BusinessCFEntity entity, String code, Object value) {
        entity.setCfValue(code, value);
    }
}
