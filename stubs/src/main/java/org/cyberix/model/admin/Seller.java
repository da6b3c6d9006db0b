// Stand-in of the platform's seller entity (table crm_seller), with the fields the parts use.
package org.cyberix.model.admin;

import jakarta.persistence.*;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "crm_seller")
@Getter
@Setter
public class Seller extends org.cyberix.model.BusinessCFEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "trading_country_id")
    private org.cyberix.model.billing.TradingCountry tradingCountry;
}
