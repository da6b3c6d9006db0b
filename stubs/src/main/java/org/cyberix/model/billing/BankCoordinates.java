// Stand-in of the platform's bank coordinates of a direct debit.
package org.cyberix.model.billing;

import java.io.Serializable;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import lombok.Getter;
import lombok.Setter;

@Embeddable
@Getter
@Setter
public class BankCoordinates implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "account_owner")
    private String accountOwner;

    @Column(name = "iban")
    private String iban;

    @Column(name = "bic")
    private String bic;

    @Column(name = "bank_name")
    private String bankName;
}
