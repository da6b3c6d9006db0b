// Stand-in of the platform's commercial order type (table cpq_order_type), with the fields the parts use.
package org.cyberix.model.cpq.commercial;

import jakarta.persistence.*;

import org.cyberix.model.BusinessEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "cpq_order_type")
@Getter
@Setter
public class OrderType extends BusinessEntity {

    private static final long serialVersionUID = 1L;
}
