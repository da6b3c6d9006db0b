// Stand-in of the platform's history of a workflow instance's transitions (table wf_workflow_instance_history).
package org.cyberix.model.generic.wf;

import java.util.Date;

import jakarta.persistence.*;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "wf_workflow_instance_history")
@Getter
@Setter
public class WorkflowInstanceHistory extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "action_date")
    private Date actionDate;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "workflow_instance_id")
    private WorkflowInstance workflowInstance;

    @Column(name = "from_status")
    private String fromStatus;

    @Column(name = "to_status")
    private String toStatus;

    @Column(name = "transition_name")
    private String transitionName;
}
