// Stand-in of the platform's title (civility or legal form) (table adm_title), with the fields the parts use.
package org.cyberix.model.shared;

import jakarta.persistence.*;

import org.cyberix.model.BusinessEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "adm_title")
@Getter
@Setter
public class Title extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    /** Whether the title is a company's legal form. */
    @Column(name = "is_company")
    private Boolean isCompany;
}
