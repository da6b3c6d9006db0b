// Stand-in of the platform's credit category (table ar_credit_category), with the fields the parts use.
package org.cyberix.model.payments;

import jakarta.persistence.*;

import org.cyberix.model.BusinessEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "ar_credit_category")
@Getter
@Setter
public class CreditCategory extends BusinessEntity {

    private static final long serialVersionUID = 1L;
}
