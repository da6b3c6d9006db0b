package org.cyberix.model.rating.indexation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jakarta.persistence.*;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.jobs.JobExecutionResultImpl;

import lombok.Getter;
import lombok.Setter;

/**
 * A batch of price indexation lines, computed at the index values of its target date. A SCHEDULED batch is ready
 * to process once its target date has come.
 */
@Entity
@Table(name = "rating_indexation_batch")
@NamedQuery(name = "IndexationBatch.findReadyToProcess",
        query = "select b from IndexationBatch b where b.status = org.cyberix.model.rating.indexation.IndexationBatchStatusEnum.SCHEDULED"
                + " and b.targetIndexValueDate <= :currentDate order by b.id")
@Getter
@Setter
public class IndexationBatch extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "description")
    private String description;

    /**
     * findReadyToProcess picks the batch once this date is at or before the current date. A null
     * date never matches.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "target_index_value_date")
    private Date targetIndexValueDate;

    /**
     * Lines cascade with the batch but are not orphan-removed, so taking one out of the list keeps
     * its row.
     */
    @OneToMany(mappedBy = "indexationBatch", cascade = CascadeType.ALL)
    private List<PriceIndexation> priceIndexations = new ArrayList<>();

    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private IndexationBatchStatusEnum status = IndexationBatchStatusEnum.DRAFT;

    /**
     * Messages longer than the 2000-character column do not fit.
     */
    @Column(name = "status_message", length = 2000)
    private String statusMessage;

    /** The last run of the job that processed the batch (job runs are not stored). */
    @Transient
    private JobExecutionResultImpl lastJobExecution;
}
