// Stand-in of the platform's contract (table cpq_contract), with the fields the parts use.
package org.cyberix.model.cpq.contract;

import java.util.Date;

import jakarta.persistence.*;

import org.cyberix.model.BusinessEntity;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.crm.Customer;
import org.cyberix.model.payments.CustomerAccount;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "cpq_contract")
@Getter
@Setter
public class Contract extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    /** The price version that indexation starts from: the first or the last one. */
    @Enumerated(EnumType.STRING)
    @Column(name = "reference_price")
    private ReferencePriceEnum referencePrice;

    /** The date of the index values that indexation compares with, when set. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "reference_index_value_date")
    private Date referenceIndexValueDate;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "seller_id")
    private Seller seller;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_id")
    private Customer customer;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_account_id")
    private CustomerAccount customerAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "billing_account_id")
    private BillingAccount billingAccount;

    /** DRAFT, ACTIVE, CLOSED… */
    @Column(name = "status")
    private String status;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "begin_date")
    private Date beginDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "end_date")
    private Date endDate;

    /** Whether the contract is in force at a date: from its begin date (inclusive) to its end date (exclusive), open ends. */
    public boolean isEffective(Date date) {
        return (beginDate == null || !date.before(beginDate)) && (endDate == null || date.before(endDate));
    }
}
