// Stand-in of the platform's CPQ product (table cpq_product), with the fields the parts use.
package org.cyberix.model.cpq;

import jakarta.persistence.*;

import org.cyberix.model.BusinessCFEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "cpq_product")
@Getter
@Setter
public class Product extends BusinessCFEntity {

    private static final long serialVersionUID = 1L;
}
