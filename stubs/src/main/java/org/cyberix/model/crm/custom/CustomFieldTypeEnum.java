// Stand-in of the platform's custom field types.
package org.cyberix.model.crm.custom;

public enum CustomFieldTypeEnum {
    STRING, DATE, LONG, DOUBLE, BOOLEAN, LIST, ENTITY, TEXT_AREA, CHILD_ENTITY, MULTI_VALUE
}
