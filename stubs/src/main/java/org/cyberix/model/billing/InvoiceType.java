// Stand-in of the platform's invoice type (table billing_invoice_type).
package org.cyberix.model.billing;

import jakarta.persistence.*;

import org.cyberix.model.BusinessEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "billing_invoice_type")
@Getter
@Setter
public class InvoiceType extends BusinessEntity {

    private static final long serialVersionUID = 1L;
}
