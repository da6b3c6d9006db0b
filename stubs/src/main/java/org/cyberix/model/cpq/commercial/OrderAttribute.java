// Stand-in of the platform's attribute value of an ordered product (table cpq_order_attribute).
package org.cyberix.model.cpq.commercial;

import jakarta.persistence.*;

import org.cyberix.model.cpq.AttributeValue;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "cpq_order_attribute")
@Getter
@Setter
public class OrderAttribute extends AttributeValue {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "commercial_order_id")
    private CommercialOrder commercialOrder;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "order_product_id")
    private OrderProduct orderProduct;
}
