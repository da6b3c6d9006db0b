// Stand-in of the platform's price plan (table cat_price_plan_matrix): a code; its prices are in its versions.
package org.cyberix.model.catalog;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.cyberix.model.BusinessEntity;

@Entity
@Table(name = "cat_price_plan_matrix")
public class PricePlanMatrix extends BusinessEntity {

    private static final long serialVersionUID = 1L;
}
