// Stand-in of the platform's service of generic workflow statuses.
package org.cyberix.service.generic.wf;

import java.util.List;

import org.cyberix.model.generic.wf.GenericWorkflow;
import org.cyberix.model.generic.wf.WFStatus;
import org.cyberix.service.base.BusinessService;

public class WFStatusService extends BusinessService<WFStatus> {

    /** The status of that code in a workflow, null when it has none. */
    public WFStatus findByCodeAndGWF(String code, GenericWorkflow genericWorkflow) {
        List<WFStatus> found = getEntityManager().createQuery("select s from WFStatus s where s.code = :code and s.genericWorkflow = :gwf", WFStatus.class)
                .setParameter("code", code).setParameter("gwf", genericWorkflow).getResultList();
        return found.isEmpty() ? null : found.get(0);
    }
}
