// Stand-in of the platform's audit fields of an entity: who created and updated it, and when.
package org.cyberix.model;

import java.io.Serializable;
import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import lombok.Getter;
import lombok.Setter;

@Embeddable
@Getter
@Setter
public class Auditable implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "created")
    private Date created;

    @Column(name = "creator")
    private String creator;

    @Column(name = "updated")
    private Date updated;

    @Column(name = "updater")
    private String updater;
}
