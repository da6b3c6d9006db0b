// Stand-in of the platform's extension of a workflow instance, as handed to workflow action scripts.
package org.cyberix.model;

import org.cyberix.model.generic.wf.WorkflowInstance;

public class WorkflowInstanceExt {

    private final WorkflowInstance workflowInstance;

    public WorkflowInstanceExt(WorkflowInstance workflowInstance) {
        this.workflowInstance = workflowInstance;
    }

    public WorkflowInstance getWorkflowInstance() {
        return workflowInstance;
    }
}
