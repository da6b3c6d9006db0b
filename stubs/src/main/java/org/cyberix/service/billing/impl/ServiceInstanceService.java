// Stand-in of the platform's service instance service.
package org.cyberix.service.billing.impl;

import java.util.Date;

import org.cyberix.model.billing.InstanceStatusEnum;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.service.base.BusinessService;

public class ServiceInstanceService extends BusinessService<ServiceInstance> {

    /** Suspends an active service instance from a date. */
    public ServiceInstance serviceSuspension(ServiceInstance serviceInstance, Date suspensionDate) {
        serviceInstance.setStatus(InstanceStatusEnum.SUSPENDED);
        return update(serviceInstance);
    }
}
