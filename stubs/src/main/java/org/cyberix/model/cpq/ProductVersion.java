// Stand-in of the platform's product version (table cpq_product_version), with the fields the parts use.
package org.cyberix.model.cpq;

import jakarta.persistence.*;

import org.cyberix.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "cpq_product_version")
@Getter
@Setter
public class ProductVersion extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "product_id")
    private Product product;

    /** The version number; the current version is the highest. */
    @Column(name = "current_version")
    private Integer currentVersion;
}
