// Stand-in of the platform's generic workflow (table wf_generic_workflow): its target entity and transitions.
package org.cyberix.model.generic.wf;

import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.*;

import org.cyberix.model.BusinessEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "wf_generic_workflow")
@NamedQuery(name = "GenericWorkflow.findByTargetEntityClass", query = "select g from GenericWorkflow g where g.targetEntityClass = :targetEntityClass")
@Getter
@Setter
public class GenericWorkflow extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "target_entity_class")
    private String targetEntityClass;

    @Column(name = "target_cet_code")
    private String targetCetCode;

    @Column(name = "enable_history")
    private boolean enableHistory;

    @OneToMany(mappedBy = "genericWorkflow")
    @OrderBy("priority")
    private List<GWFTransition> transitions = new ArrayList<>();
}
