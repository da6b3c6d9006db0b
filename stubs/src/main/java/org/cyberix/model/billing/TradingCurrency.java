// Stand-in of the platform's trading currency (table billing_trading_currency), with the fields the parts use.
package org.cyberix.model.billing;

import jakarta.persistence.*;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "billing_trading_currency")
@Getter
@Setter
public class TradingCurrency extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "currency_code")
    private String currencyCode;
}
