// Stand-in of the platform's job execution result: counters and report of one run.
package org.cyberix.model.jobs;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class JobExecutionResultImpl {

    private JobInstance jobInstance;
    private JobLauncherEnum jobLauncherEnum = JobLauncherEnum.API;
    private Date startDate = new Date();
    private Date endDate;
    private long nbItemsToProcess;
    private long nbItemsCorrectlyProcessed;
    private long nbItemsProcessedWithWarning;
    private long nbItemsProcessedWithError;
    private String report;
    private String errorReport;

    public JobExecutionResultImpl() {
    }

    public JobExecutionResultImpl(JobInstance jobInstance, JobLauncherEnum launcher) {
        this.jobInstance = jobInstance;
        this.jobLauncherEnum = launcher;
    }

    public void registerSucces() {
        nbItemsCorrectlyProcessed++;
    }

    public void unRegisterSucces() {
        nbItemsCorrectlyProcessed--;
    }

    public void registerWarning(String message) {
        nbItemsProcessedWithWarning++;
        addReport(message);
    }

    public void registerError() {
        nbItemsProcessedWithError++;
    }

    public void registerError(String message) {
        registerError();
        addErrorReport(message);
    }

    public void addNbItemsCorrectlyProcessed(long n) {
        nbItemsCorrectlyProcessed += n;
    }

    public void addNbItemsProcessedWithWarning(long n) {
        nbItemsProcessedWithWarning += n;
    }

    public void addNbItemsProcessedWithError(long n) {
        nbItemsProcessedWithError += n;
    }

    /** Adds a line to the report. */
    public void addReport(String line) {
        report = report == null || report.isEmpty() ? line : report + "\n" + line;
    }

    /** Adds a line to the error report. */
    public void addErrorReport(String line) {
        errorReport = errorReport == null || errorReport.isEmpty() ? line : errorReport + "\n" + line;
    }
}
