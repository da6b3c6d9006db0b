// Stand-in of the platform's price line of a price version (table cpq_price_plan_matrix_line).
package org.cyberix.model.catalog;

import java.math.BigDecimal;

import jakarta.persistence.*;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "cpq_price_plan_matrix_line")
@Getter
@Setter
public class PricePlanMatrixLine extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ppm_version_id")
    private PricePlanMatrixVersion pricePlanMatrixVersion;

    @Column(name = "value", precision = 23, scale = 12)
    private BigDecimal value;
}
