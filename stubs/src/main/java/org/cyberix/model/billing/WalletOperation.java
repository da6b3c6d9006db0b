// Stand-in of the platform's wallet operation (table billing_wallet_operation): a rated charge of a service instance.
package org.cyberix.model.billing;

import java.util.Date;

import jakarta.persistence.*;

import org.cyberix.model.BusinessEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "billing_wallet_operation")
@Getter
@Setter
public class WalletOperation extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_instance_id")
    private ServiceInstance serviceInstance;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "operation_date")
    private Date operationDate;

    @Column(name = "parameter_1")
    private String parameter1;

    @Column(name = "parameter_extra")
    private String parameterExtra;
}
