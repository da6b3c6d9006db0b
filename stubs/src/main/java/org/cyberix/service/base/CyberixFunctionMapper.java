// Stand-in of the platform's functions of expressions, with the ones the parts call.
package org.cyberix.service.base;

import org.cyberix.model.billing.AttributeInstance;
import org.cyberix.model.billing.ServiceInstance;

public class CyberixFunctionMapper {

    /** The value of a service instance's attribute of that code, whatever its type; null when it has none. */
    public static Object getProductAttributeValue(ServiceInstance serviceInstance, String attributeCode) {
        for (AttributeInstance instance : serviceInstance.getAttributeInstances()) {
            if (instance.getAttribute() != null && attributeCode.equals(instance.getAttribute().getCode())) {
                if (instance.getStringValue() != null) {
                    return instance.getStringValue();
                }
                if (instance.getDoubleValue() != null) {
                    return instance.getDoubleValue();
                }
                return instance.getDateValue() != null ? instance.getDateValue() : instance.getBooleanValue();
            }
        }
        return null;
    }
}
