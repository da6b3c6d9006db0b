// Stand-in of the platform's subscription entity (table billing_subscription), with the fields the parts use.
package org.cyberix.model.billing;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "billing_subscription")
@Getter
@Setter
public class Subscription extends org.cyberix.model.BusinessCFEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_account_id")
    private UserAccount userAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "offer_id")
    private org.cyberix.model.catalog.OfferTemplate offer;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "billing_cycle")
    private BillingCycle billingCycle;

    @OneToMany(mappedBy = "subscription", fetch = FetchType.LAZY)
    @OrderBy("id")
    private java.util.List<ServiceInstance> serviceInstances = new java.util.ArrayList<>();

    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private SubscriptionStatusEnum status = SubscriptionStatusEnum.CREATED;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "subscription_date")
    private java.util.Date subscriptionDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "termination_date")
    private java.util.Date terminationDate;
}
