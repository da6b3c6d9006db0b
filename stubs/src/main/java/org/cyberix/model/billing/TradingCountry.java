// Stand-in of the platform's trading country (table billing_trading_country), with the fields the parts use.
package org.cyberix.model.billing;

import jakarta.persistence.*;

import org.cyberix.model.BusinessEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "billing_trading_country")
@Getter
@Setter
public class TradingCountry extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    /** A trading country is coded by the code of its country. */
    public String getCountryCode() {
        return code;
    }
}
