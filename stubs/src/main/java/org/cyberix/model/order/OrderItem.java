// Stand-in of the platform's order item (table ord_order_item), with the fields the parts use.
package org.cyberix.model.order;

import jakarta.persistence.*;

import org.cyberix.model.BusinessCFEntity;
import org.cyberix.model.WorkflowedEntity;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.UserAccount;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "ord_order_item")
@Getter
@Setter
@WorkflowedEntity
public class OrderItem extends BusinessCFEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "order_id")
    private Order order;

    /** ADD, MODIFY or DELETE. */
    @Column(name = "action")
    private String action;

    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private OrderStatusEnum status = OrderStatusEnum.ACKNOWLEDGED;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_account_id")
    private UserAccount userAccount;
}
