// Stand-in of the platform's account operation (table ar_account_operation), with the fields the parts use.
package org.cyberix.model.payments;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.cyberix.model.BusinessCFEntity;

@Entity
@Table(name = "ar_account_operation")
public class AccountOperation extends BusinessCFEntity {

    private static final long serialVersionUID = 1L;
}
