// Stand-in of the platform's billing run (table billing_billing_run): the run that made a set of invoices.
package org.cyberix.model.billing;

import jakarta.persistence.*;

import org.cyberix.model.BusinessCFEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "billing_billing_run")
@Getter
@Setter
public class BillingRun extends BusinessCFEntity {

    private static final long serialVersionUID = 1L;
}
