// Stand-in of the platform's value of a CPQ attribute: the typed values an attribute may hold.
package org.cyberix.model.cpq;

import java.util.Date;

import jakarta.persistence.*;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

@MappedSuperclass
@Getter
@Setter
public abstract class AttributeValue extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "attribute_id")
    protected Attribute attribute;

    @Column(name = "string_value")
    protected String stringValue;

    @Column(name = "double_value")
    protected Double doubleValue;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_value")
    protected Date dateValue;

    @Column(name = "boolean_value")
    protected Boolean booleanValue;
}
