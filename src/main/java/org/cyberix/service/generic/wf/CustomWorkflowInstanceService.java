package org.cyberix.service.generic.wf;

import javax.ejb.Stateless;

import org.cyberix.model.generic.wf.WorkflowInstance;
import org.cyberix.service.base.BusinessService;

/**
 * Loads and saves the instances of generic workflows for CustomGenericWorkflowService.
 */
@Stateless
public class CustomWorkflowInstanceService extends BusinessService<WorkflowInstance> {
}
