// Stand-in of the platform's custom field storage types.
package org.cyberix.model.crm.custom;

public enum CustomFieldStorageTypeEnum {
    SINGLE, LIST, MAP, MATRIX
}
