package org.cyberix.api.neworder.service;

import com.google.gson.JsonObject;

import org.cyberix.model.PointOfDeliveryEnergyTypeEnum;

import lombok.Getter;
import lombok.Setter;

/**
 * The state of one new order request, shared by its steps: the request's params, the line being
 * processed, and the codes and ids of what the steps made, which later steps and the answer read.
 */
@Getter
@Setter
public class NewOrderContext {

    /**
     * Set once by the constructor. The steps read the request from it and keep their own results
     * in the other fields.
     */
    private final JsonObject jsonParams;
    /**
     * Index into the request's "lines" array. Each step reads only that line, so it must be set
     * before a step runs.
     */
    private int lineIndex;
    /** True when the request names no account by code, so the hierarchy is found or made from the customer ref. */
    private boolean hierarchyType;

    private String customerCode;
    private Long customerId;
    private String customerAccountCode;
    private Long customerAccountId;
    private String billingAccountCode;
    private Long billingAccountId;
    private String userAccountCode;
    private Long userAccountId;
    private String numCodeCustomerHierarch;

    private String podElectCode;
    private Long podElectId;
    private PointOfDeliveryEnergyTypeEnum podEnergyType;

    private String homeInfoCode;
    private Long homeInfoId;

    private String orderCode;
    private Long orderId;
    private String orderItemCode;
    private Long orderItemId;
    private String frameworkAgreement;

    public NewOrderContext(JsonObject jsonParams) {
        this.jsonParams = jsonParams;
    }
}
