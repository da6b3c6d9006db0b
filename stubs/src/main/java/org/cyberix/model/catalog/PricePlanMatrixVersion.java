// Stand-in of the platform's price version of a price plan (table cpq_price_plan_version): validity, price, lines, trading prices.
package org.cyberix.model.catalog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.*;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.DatePeriod;
import org.cyberix.model.cpq.enums.PriceVersionTypeEnum;
import org.cyberix.model.cpq.enums.VersionStatusEnum;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "cpq_price_plan_version")
@NamedQuery(name = "PricePlanMatrixVersion.findVersionsByPricePlanOrderedByStartDate",
        query = "select v from PricePlanMatrixVersion v where v.pricePlanMatrix = :pricePlan order by v.validity.from asc, v.id asc")
@Getter
@Setter
public class PricePlanMatrixVersion extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ppm_id")
    private PricePlanMatrix pricePlanMatrix;

    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private VersionStatusEnum status;

    @Enumerated(EnumType.STRING)
    @Column(name = "price_version_type")
    private PriceVersionTypeEnum priceVersionType;

    @Embedded
    private DatePeriod validity = new DatePeriod();

    @Column(name = "price", precision = 23, scale = 12)
    private BigDecimal price;

    @OneToMany(mappedBy = "pricePlanMatrixVersion", cascade = CascadeType.ALL)
    private List<PricePlanMatrixLine> lines = new ArrayList<>();

    @OneToMany(mappedBy = "pricePlanMatrixVersion", cascade = CascadeType.ALL)
    private List<TradingPricePlanVersion> tradingPricePlanVersions = new ArrayList<>();
}
