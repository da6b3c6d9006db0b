// Stand-in of the platform's contract (table cpq_contract), with the fields the parts use.
package org.cyberix.model.cpq.contract;

import java.util.Date;

import jakarta.persistence.*;

import org.cyberix.model.BusinessEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "cpq_contract")
@Getter
@Setter
public class Contract extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    /** The price version that indexation starts from: the first or the last one. */
    @Enumerated(EnumType.STRING)
    @Column(name = "reference_price")
    private ReferencePriceEnum referencePrice;

    /** The date of the index values that indexation compares with, when set. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "reference_index_value_date")
    private Date referenceIndexValueDate;
}
