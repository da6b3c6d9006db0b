// Stand-in of the platform's base of job beans that process the items of an iterator, one at a time.
package org.cyberix.admin.job;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.cyberix.admin.async.SynchronizedIterator;
import org.cyberix.commons.utils.MethodCallingUtils;
import org.cyberix.host.Host;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;

public abstract class IteratorBasedJobBean<T> extends BaseJobBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Runs the job for an instance. */
    public abstract void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance);

    /**
     * Gets the items from the init function and hands each to the item function, in a new transaction when
     * {@link #isProcessItemInNewTx()}; an item whose function returns counts as a success, one that throws as an error.
     * The batch, more-data and finalize functions of the platform are taken as the parts pass them (null) and not used.
     */
    protected void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance,
            Function<JobExecutionResultImpl, Optional<Iterator<T>>> initFunction, BiConsumer<T, JobExecutionResultImpl> processSingleItemFunction,
            BiConsumer<List<T>, JobExecutionResultImpl> processMultipleItemsFunction, Function<JobExecutionResultImpl, Boolean> hasMoreFunction,
            Consumer<JobExecutionResultImpl> finalizeFunction) {
        Optional<Iterator<T>> items = initFunction.apply(jobExecutionResult);
        if (items.isEmpty()) {
            return;
        }
        Iterator<T> iterator = items.get();
        if (iterator instanceof SynchronizedIterator<T> s) {
            jobExecutionResult.setNbItemsToProcess(s.getSize());
        }
        while (iterator.hasNext()) {
            T item = iterator.next();
            try {
                if (isProcessItemInNewTx()) {
                    Host.get(MethodCallingUtils.class).callCallableInNewTx(() -> {
                        processSingleItemFunction.accept(item, jobExecutionResult);
                        return null;
                    });
                } else {
                    processSingleItemFunction.accept(item, jobExecutionResult);
                }
                jobExecutionResult.registerSucces();
            } catch (Exception e) {
                log.error("Failed to process item {}", item, e);
                jobExecutionResult.registerError(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            }
        }
    }

    /** Whether each item is processed in a transaction of its own. */
    protected boolean isProcessItemInNewTx() {
        return true;
    }
}
