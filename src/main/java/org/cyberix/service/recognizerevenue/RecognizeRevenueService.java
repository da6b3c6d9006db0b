package org.cyberix.service.recognizerevenue;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.api.dto.cpq.ProductToInstantiateDto;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.service.custom.CustomTableService;

/**
 * The revenue recognition of the service instances: their quantity changes, in custom table ct_recognize_revenue.
 */
@Stateless
public class RecognizeRevenueService {

    @Inject
    private CustomTableService customTableService;

    /**
     * Records the change of a service instance's quantity from the previous one to the product's.
     */
    public void updateRevenueRecognition(ServiceInstance serviceInstance, ProductToInstantiateDto product, Long previousQuantity) {
        // LinkedHashMap keeps the columns in the order they are put.
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("service_instance_id", serviceInstance.getId());
        row.put("product_code", product.getProductCode());
        row.put("previous_quantity", previousQuantity);
        // The quantity is stored as a long, so any fractional part is dropped.
        row.put("quantity", product.getQuantity().longValue());
        // change_date is the time of this call.
        row.put("change_date", new Date());
        customTableService.create("ct_recognize_revenue", row);
    }
}
