// Stand-in of the platform's billing cycle (table billing_cycle), with the fields the parts use.
package org.cyberix.model.billing;

import jakarta.persistence.*;

import org.cyberix.model.BusinessEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "billing_cycle")
@Getter
@Setter
public class BillingCycle extends BusinessEntity {

    private static final long serialVersionUID = 1L;
}
