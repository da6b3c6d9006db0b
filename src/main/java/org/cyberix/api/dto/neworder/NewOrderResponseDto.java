/*
 * Nests what was made as code and id pairs, with ids carried as strings. Each contract holds a
 * customer with its customer, billing and user account references, plus the POD and the home info.
 * It also holds an order naming its offer, except when the offer's orders are made by hand.
 */
package org.cyberix.api.dto.neworder;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The body of a created new order (HTTP 200): per line, the codes and ids of what was made.
 */
@Getter
@Setter
@Schema(description = "Entities made by a new order, one contract per line")
public class NewOrderResponseDto {

    private List<Contract> contracts;

    /** The code and id of an entity. */
    @Getter
    @Setter
    public static class Entity {
        private String code;
        private String id;
    }

    /**
     * Customer is itself an Entity, so it has its own code and id besides its three account
     * references.
     */
    @Getter
    @Setter
    public static class Customer extends Entity {
        private Entity customerAccount;
        private Entity billingAccount;
        private Entity userAccount;
    }

    @Getter
    @Setter
    public static class OrderOffer extends Entity {
        @Schema(description = "The code of the framework agreement the offer is under, when there is one")
        private String frameworkAgreement;
    }

    @Getter
    @Setter
    public static class Order extends Entity {
        private OrderOffer orderOffer;
    }

    @Getter
    @Setter
    public static class Contract {
        private Customer customer;
        private Entity pod;
        private Entity homeInfo;
        @Schema(description = "Absent when the offer's orders are made by hand (manuallyCreatedOrders.offersList)")
        private Order order;
    }
}
