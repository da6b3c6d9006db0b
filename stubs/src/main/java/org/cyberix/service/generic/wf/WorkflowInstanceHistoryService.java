// Stand-in of the platform's service of workflow instance history.
package org.cyberix.service.generic.wf;

import org.cyberix.model.generic.wf.WorkflowInstanceHistory;
import org.cyberix.service.base.BusinessService;

public class WorkflowInstanceHistoryService extends BusinessService<WorkflowInstanceHistory> {
}
