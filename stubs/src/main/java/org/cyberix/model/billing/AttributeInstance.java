// Stand-in of the platform's attribute instance (table billing_attribute_instance): an attribute value of a service instance.
package org.cyberix.model.billing;

import jakarta.persistence.*;

import org.cyberix.model.cpq.AttributeValue;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "billing_attribute_instance")
@Getter
@Setter
public class AttributeInstance extends AttributeValue {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_instance_id")
    private ServiceInstance serviceInstance;
}
