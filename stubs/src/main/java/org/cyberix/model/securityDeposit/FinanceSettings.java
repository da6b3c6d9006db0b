// Stand-in of the platform's finance settings (table finance_settings), with the fields the parts use.
package org.cyberix.model.securityDeposit;

import jakarta.persistence.*;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "finance_settings")
@Getter
@Setter
public class FinanceSettings extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "handle_framework_agreement")
    private boolean handleFrameworkAgreement;
}
