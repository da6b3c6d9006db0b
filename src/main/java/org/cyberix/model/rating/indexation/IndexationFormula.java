/*
 * Formula entity whose components each tie one Indexation to a factor. The two named queries find
 * the formulas, or only their codes, that use a given indexation through a join on the components.
 * The distinct keyword drops the repeats that would appear when a formula has several components
 * on that index.
 */
package org.cyberix.model.rating.indexation;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import jakarta.persistence.*;

import org.cyberix.model.BusinessEntity;
import org.cyberix.model.catalog.RoundingModeEnum;

import lombok.Getter;
import lombok.Setter;

/**
 * A price adjustment formula: sum of factor x index(target) / index(reference) over its components, plus the
 * invariant (1 - sum of factors).
 */
@Entity
@Table(name = "rating_indexation_formula")
@NamedQuery(name = "IndexationFormula.findByIndexationId",
        query = "select distinct f from IndexationFormula f join f.components c where c.indexation.id = :indexationId")
@NamedQuery(name = "IndexationFormula.findCodesByIndexationId",
        query = "select distinct f.code from IndexationFormula f join f.components c where c.indexation.id = :indexationId")
@Getter
@Setter
public class IndexationFormula extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private IndexationFormulaStatusEnum status = IndexationFormulaStatusEnum.DRAFT;

    /**
     * Mapped by the component's formula field; a component removed from this set is deleted, and
     * as a HashSet it keeps no order.
     */
    @OneToMany(mappedBy = "formula", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<IndexationFormulaComponent> components = new HashSet<>();

    /**
     * Stored, not computed here; e.g. factors 0.6 and 0.25 would give an invariant of 0.15.
     */
    @Column(name = "invariant", precision = 23, scale = 12)
    private BigDecimal invariant;

    @Enumerated(EnumType.STRING)
    @Column(name = "rounding_mode")
    private RoundingModeEnum roundingMode;

    @Column(name = "rounding_precision")
    private Integer roundingPrecision;
}
