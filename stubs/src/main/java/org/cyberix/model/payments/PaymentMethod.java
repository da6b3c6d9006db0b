// Stand-in of the platform's payment method of a customer account (table ar_payment_token, one row per method, any kind).
package org.cyberix.model.payments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jakarta.persistence.*;

import org.cyberix.model.BaseEntity;
import org.hibernate.Hibernate;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "ar_payment_token")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "token_type")
@Getter
@Setter
public abstract class PaymentMethod extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Enumerated(EnumType.STRING)
    @Column(name = "payment_type")
    private PaymentMethodEnum paymentType;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_account_id")
    private CustomerAccount customerAccount;

    @Column(name = "preferred")
    private boolean preferred;

    @Column(name = "alias")
    private String alias;

    @Column(name = "disabled")
    private boolean disabled;

    /** What makes two methods of a kind the same method: the type and alias, and what the kind adds. */
    protected List<Object> identity() {
        return new ArrayList<>(Arrays.asList(paymentType, alias));
    }

    /** Two methods are the same method when they are of the same kind and have the same identity. */
    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof PaymentMethod other && Hibernate.getClass(this) == Hibernate.getClass(other) && identity().equals(other.identity());
    }

    @Override
    public int hashCode() {
        return identity().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + identity();
    }
}
