// Stand-in of the platform's status of a generic workflow (table wf_status).
package org.cyberix.model.generic.wf;

import jakarta.persistence.*;

import org.cyberix.model.BusinessEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "wf_status")
@Getter
@Setter
public class WFStatus extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "generic_wf_id")
    private GenericWorkflow genericWorkflow;
}
