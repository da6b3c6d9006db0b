// Stand-in of the platform's commercial order (table cpq_commercial_order), with the fields the parts use.
package org.cyberix.model.cpq.commercial;

import java.util.Date;

import jakarta.persistence.*;

import org.cyberix.model.BusinessCFEntity;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.cpq.contract.Contract;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "cpq_commercial_order")
@Getter
@Setter
public class CommercialOrder extends BusinessCFEntity {

    private static final long serialVersionUID = 1L;

    /** DRAFT, FINALIZED, VALIDATED, COMPLETED, CANCELED… */
    @Column(name = "status")
    private String status;

    @Column(name = "order_number")
    private String orderNumber;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "order_type_id")
    private OrderType orderType;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "seller_id")
    private Seller seller;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "billing_account_id")
    private BillingAccount billingAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_account_id")
    private UserAccount userAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "contract_id")
    private Contract contract;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "order_date")
    private Date orderDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "customer_service_begin")
    private Date customerServiceBegin;
}
