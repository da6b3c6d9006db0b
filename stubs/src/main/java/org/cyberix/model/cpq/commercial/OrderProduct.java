// Stand-in of the platform's product line of an order offer (table cpq_order_product).
package org.cyberix.model.cpq.commercial;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jakarta.persistence.*;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.cpq.ProductVersion;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "cpq_order_product")
@Getter
@Setter
public class OrderProduct extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "order_id")
    private CommercialOrder order;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "order_offer_id")
    private OrderOffer orderOffer;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "product_version_id")
    private ProductVersion productVersion;

    @Column(name = "quantity")
    private BigDecimal quantity;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "delivery_date")
    private Date deliveryDate;

    @OneToMany(mappedBy = "orderProduct")
    private List<OrderAttribute> orderAttributes = new ArrayList<>();
}
