// Stand-in of the platform's price of a price version in a trading currency (table cpq_trading_price_plan_version).
package org.cyberix.model.catalog;

import java.math.BigDecimal;

import jakarta.persistence.*;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "cpq_trading_price_plan_version")
@Getter
@Setter
public class TradingPricePlanVersion extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ppm_version_id")
    private PricePlanMatrixVersion pricePlanMatrixVersion;

    @Column(name = "trading_price", precision = 23, scale = 12)
    private BigDecimal tradingPrice;

    @Column(name = "rate", precision = 23, scale = 12)
    private BigDecimal rate;
}
