// Stand-in of the platform's ISO 6523 ICD code (the scheme of a registration number) (table billing_iso_icd), with the fields the parts use.
package org.cyberix.model.billing;

import jakarta.persistence.*;

import org.cyberix.model.BusinessEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "billing_iso_icd")
@Getter
@Setter
public class IsoIcd extends BusinessEntity {

    private static final long serialVersionUID = 1L;
}
