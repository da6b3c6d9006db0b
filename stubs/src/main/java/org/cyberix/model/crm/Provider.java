// Stand-in of the platform's provider (the tenant): its code and rounding settings.
package org.cyberix.model.crm;

import jakarta.persistence.*;

import org.cyberix.model.BusinessCFEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "crm_provider")
@Getter
@Setter
public class Provider extends BusinessCFEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "rounding")
    private Integer rounding = 2;

    @Enumerated(EnumType.STRING)
    @Column(name = "rounding_mode")
    private org.cyberix.model.catalog.RoundingModeEnum roundingMode = org.cyberix.model.catalog.RoundingModeEnum.HALF_EVEN;

    /** The payment methods the provider accepts. */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "crm_provider_pay_methods", joinColumns = @JoinColumn(name = "provider_id"))
    @Enumerated(EnumType.STRING)
    @Column(name = "payment_method")
    private java.util.List<org.cyberix.model.payments.PaymentMethodEnum> paymentMethods = new java.util.ArrayList<>();
}
