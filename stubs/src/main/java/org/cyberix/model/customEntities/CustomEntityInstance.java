// Stand-in of the platform's custom entity instance: a code, its template code and CF values.
package org.cyberix.model.customEntities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import org.cyberix.model.BusinessCFEntity;
import org.cyberix.model.WorkflowedEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "cust_cei")
@Getter
@Setter
@WorkflowedEntity
public class CustomEntityInstance extends BusinessCFEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "cet_code")
    private String cetCode;
}
