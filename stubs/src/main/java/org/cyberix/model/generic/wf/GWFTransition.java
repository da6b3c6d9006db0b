// Stand-in of the platform's transition of a generic workflow (table wf_gwf_transition).
package org.cyberix.model.generic.wf;

import jakarta.persistence.*;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.scripts.ScriptInstance;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "wf_gwf_transition")
@Getter
@Setter
public class GWFTransition extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "from_status")
    private String fromStatus;

    @Column(name = "to_status")
    private String toStatus;

    @Column(name = "priority")
    private Integer priority = 0;

    /** The condition: blank or #{true}, or "value|conditionScriptCode". */
    @Column(name = "condition_el")
    private String conditionEl;

    @Column(name = "description")
    private String description;

    @ManyToOne
    @JoinColumn(name = "action_script_id")
    private ScriptInstance actionScript;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "generic_wf_id")
    private GenericWorkflow genericWorkflow;
}
