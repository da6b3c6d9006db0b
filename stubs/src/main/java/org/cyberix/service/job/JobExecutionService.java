// Stand-in of the platform's job execution service: the one node here runs every job.
package org.cyberix.service.job;

import org.cyberix.model.jobs.JobInstance;

public class JobExecutionService {

    /** Whether the job is (still) running on this node: here, a started job runs until it ends. */
    public boolean isJobRunningOnThis(JobInstance jobInstance) {
        return true;
    }
}
