// Stand-in of the platform's offer component: a product of an offer (table cpq_offer_component), with the fields the parts use.
package org.cyberix.model.cpq;

import jakarta.persistence.*;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "cpq_offer_component")
@Getter
@Setter
public class OfferComponent extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "offer_template_id")
    private org.cyberix.model.catalog.OfferTemplate offerTemplate;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "product_id")
    private Product product;

    /** Stored as a number (1 = mandatory), as the given SQL reads it. */
    @Convert(converter = org.hibernate.type.NumericBooleanConverter.class)
    @Column(name = "mandatory")
    private boolean mandatory;
}
