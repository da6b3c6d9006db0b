// Stand-in of the platform's contract item (table cpq_contract_item): its contract, price plan and indexation formula.
package org.cyberix.model.cpq.contract;

import jakarta.persistence.*;

import org.cyberix.model.BusinessEntity;
import org.cyberix.model.catalog.PricePlanMatrix;
import org.cyberix.model.rating.indexation.IndexationFormula;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "cpq_contract_item")
@Getter
@Setter
public class ContractItem extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "contract_id")
    private Contract contract;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "price_plan_id")
    private PricePlanMatrix pricePlan;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "formula_id")
    private IndexationFormula formula;
}
