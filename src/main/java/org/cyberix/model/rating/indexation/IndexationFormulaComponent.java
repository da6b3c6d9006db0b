/*
 * Join row between an IndexationFormula and an Indexation, holding both links through formula_id
 * and indexation_id; the formula's components set is mapped by the formula field here.
 */
package org.cyberix.model.rating.indexation;

import java.math.BigDecimal;

import jakarta.persistence.*;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

/**
 * One index of a formula with its weight.
 */
@Entity
@Table(name = "rating_indexation_formula_component")
@Getter
@Setter
public class IndexationFormulaComponent extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "formula_id")
    private IndexationFormula formula;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "indexation_id")
    private Indexation indexation;

    /**
     * Weight applied to this index's ratio, kept to 12 decimals.
     */
    @Column(name = "factor", precision = 23, scale = 12)
    private BigDecimal factor;
}
