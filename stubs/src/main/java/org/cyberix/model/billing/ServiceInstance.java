// Stand-in of the platform's service instance (table billing_service_instance): a product of a subscription.
package org.cyberix.model.billing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "billing_service_instance")
@Getter
@Setter
public class ServiceInstance extends org.cyberix.model.BusinessCFEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private InstanceStatusEnum status = InstanceStatusEnum.INACTIVE;

    @Column(name = "quantity")
    private BigDecimal quantity;

    @OneToMany(mappedBy = "serviceInstance", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<AttributeInstance> attributeInstances = new ArrayList<>();
}
