// Stand-in of the platform's entity with audit fields.
package org.cyberix.model;

import java.util.Date;

import jakarta.persistence.Embedded;
import jakarta.persistence.MappedSuperclass;

import org.cyberix.security.CyberixUser;

@MappedSuperclass
public abstract class AuditableEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Embedded
    private Auditable auditable;

    public Auditable getAuditable() {
        return auditable;
    }

    public void setAuditable(Auditable auditable) {
        this.auditable = auditable;
    }

    /** Records the user and the time: of the creation the first time, of an update afterwards. */
    public void updateAudit(CyberixUser currentUser) {
        if (auditable == null) {
            auditable = new Auditable();
            auditable.setCreated(new Date());
            auditable.setCreator(currentUser.getUserName());
        } else {
            auditable.setUpdated(new Date());
            auditable.setUpdater(currentUser.getUserName());
        }
    }
}
