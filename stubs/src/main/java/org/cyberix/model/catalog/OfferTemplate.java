// Stand-in of the platform's offer template (table cat_offer_template), with the fields the parts use.
package org.cyberix.model.catalog;

import jakarta.persistence.*;

import org.cyberix.model.BusinessCFEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "cat_offer_template")
@Getter
@Setter
public class OfferTemplate extends BusinessCFEntity {

    private static final long serialVersionUID = 1L;
}
