// Stand-in of the platform's accounting period entity (table accounting_period): its dates and status.
package org.cyberix.model.accounting;

import java.util.Date;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "accounting_period")
@Getter
@Setter
public class AccountingPeriod extends org.cyberix.model.BaseEntity {

    private static final long serialVersionUID = 1L;

    @Temporal(TemporalType.DATE)
    @Column(name = "start_date")
    private Date startDate;

    /** The last day of the period. */
    @Temporal(TemporalType.DATE)
    @Column(name = "end_date")
    private Date endDate;

    @Enumerated(EnumType.STRING)
    @Column(name = "accounting_period_status")
    private AccountingPeriodStatusEnum accountingPeriodStatus = AccountingPeriodStatusEnum.OPEN;
}
