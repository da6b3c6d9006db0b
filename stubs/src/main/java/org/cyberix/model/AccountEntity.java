// Stand-in of the platform's account entity: what the customer, customer account, billing account and user account share.
package org.cyberix.model;

import jakarta.persistence.*;

import org.cyberix.model.shared.Address;
import org.cyberix.model.shared.ContactInformation;
import org.cyberix.model.shared.Name;
import org.cyberix.model.shared.Title;

import lombok.Getter;
import lombok.Setter;

@MappedSuperclass
@Getter
@Setter
public abstract class AccountEntity extends BusinessCFEntity {

    private static final long serialVersionUID = 1L;

    @Embedded
    private Name name;

    @Embedded
    private Address address;

    @Embedded
    private ContactInformation contactInformation;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "legal_entity_type_id")
    private Title legalEntityType;

    @Enumerated(EnumType.STRING)
    @Column(name = "entity_type")
    private EntityTypeEnum entityType;

    @Column(name = "is_company")
    private Boolean isCompany;

    @Column(name = "vat_no")
    private String vatNo;

    @Column(name = "external_ref_1")
    private String externalRef1;
}
