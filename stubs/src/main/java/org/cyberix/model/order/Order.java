// Stand-in of the platform's order (table ord_order), with the fields the parts use.
package org.cyberix.model.order;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jakarta.persistence.*;

import org.cyberix.model.BusinessCFEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "ord_order")
@Getter
@Setter
public class Order extends BusinessCFEntity {

    private static final long serialVersionUID = 1L;

    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private OrderStatusEnum status = OrderStatusEnum.ACKNOWLEDGED;

    @Column(name = "status_message")
    private String statusMessage;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "order_date")
    private Date orderDate = new Date();

    @OneToMany(mappedBy = "order")
    private List<OrderItem> orderItems = new ArrayList<>();
}
