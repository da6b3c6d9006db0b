// Stand-in of the platform's job instance: its job template, CF values and run-time parameters.
package org.cyberix.model.jobs;

import java.util.HashMap;
import java.util.Map;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import org.cyberix.model.BusinessCFEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "job_instance")
@Getter
@Setter
public class JobInstance extends BusinessCFEntity {

    private static final long serialVersionUID = 1L;

    /** The simple class name of the job that runs this instance. */
    @Column(name = "job_template")
    private String jobTemplate;

    /** Parameters given for one run; they win over the CF values of the same code. */
    @Transient
    private Map<String, Object> runTimeValues = new HashMap<>();
}
