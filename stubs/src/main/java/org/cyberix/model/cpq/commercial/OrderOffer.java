// Stand-in of the platform's offer line of a commercial order (table cpq_order_offer), with the fields the parts use.
package org.cyberix.model.cpq.commercial;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jakarta.persistence.*;

import org.cyberix.model.BusinessCFEntity;
import org.cyberix.model.billing.BillingCycle;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.catalog.OfferTemplate;
import org.cyberix.model.cpq.contract.Contract;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "cpq_order_offer")
@Getter
@Setter
public class OrderOffer extends BusinessCFEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "order_id")
    private CommercialOrder order;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "offer_template_id")
    private OfferTemplate offerTemplate;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_account_id")
    private UserAccount userAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "billing_cycle_id")
    private BillingCycle billingCycle;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "contract_id")
    private Contract contract;

    @Enumerated(EnumType.STRING)
    @Column(name = "order_line_type")
    private OfferLineTypeEnum orderLineType;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "delivery_date")
    private Date deliveryDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "termination_date")
    private Date terminationDate;

    @OneToMany(mappedBy = "orderOffer")
    private List<OrderProduct> products = new ArrayList<>();
}
