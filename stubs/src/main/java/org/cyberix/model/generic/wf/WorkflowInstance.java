// Stand-in of the platform's generic workflow instance (table wf_workflow_instance): the entity it runs on and its status.
package org.cyberix.model.generic.wf;

import jakarta.persistence.*;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "wf_workflow_instance")
@Getter
@Setter
public class WorkflowInstance extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /** The id of the entity (order item, custom entity instance…) the workflow runs on. */
    @Column(name = "entity_instance_id")
    private Long entityInstanceId;

    @ManyToOne
    @JoinColumn(name = "wf_current_status_id")
    private WFStatus currentStatus;
}
