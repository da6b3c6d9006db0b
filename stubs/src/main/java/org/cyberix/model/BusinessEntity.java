// Stand-in of the platform's business entity: a code and a description.
package org.cyberix.model;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class BusinessEntity extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "code")
    protected String code;

    @Column(name = "description")
    protected String description;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
