// Stand-in of the platform's CPQ attribute (table cpq_attribute), with the fields the parts use.
package org.cyberix.model.cpq;

import jakarta.persistence.*;

import org.cyberix.model.BusinessEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "cpq_attribute")
@Getter
@Setter
public class Attribute extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    /** The type of the values: TEXT, NUMERIC, INTEGER, DATE, BOOLEAN… */
    @Column(name = "attribute_type")
    private String attributeType;

    /** The offer templates the attribute is offered on. */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "cpq_offer_template_attribute", joinColumns = @JoinColumn(name = "attribute_id"), inverseJoinColumns = @JoinColumn(name = "offer_template_id"))
    private java.util.List<org.cyberix.model.catalog.OfferTemplate> offerTemplateAttribute = new java.util.ArrayList<>();
}
