// Stand-in of the platform's custom field template (table crm_custom_field_tmpl), with the fields the parts use.
package org.cyberix.model.crm;

import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.persistence.*;

import org.cyberix.model.BusinessEntity;
import org.cyberix.model.crm.custom.CustomFieldStorageTypeEnum;
import org.cyberix.model.crm.custom.CustomFieldTypeEnum;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "crm_custom_field_tmpl")
@Getter
@Setter
public class CustomFieldTemplate extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    /** The entity class (and job) the field belongs to, e.g. "JobInstance_SomeJob". */
    @Column(name = "applies_to")
    private String appliesTo;

    @Column(name = "active")
    private boolean active = true;

    @Enumerated(EnumType.STRING)
    @Column(name = "field_type")
    private CustomFieldTypeEnum fieldType;

    @Enumerated(EnumType.STRING)
    @Column(name = "storage_type")
    private CustomFieldStorageTypeEnum storageType = CustomFieldStorageTypeEnum.SINGLE;

    @Column(name = "value_required")
    private boolean valueRequired;

    @Column(name = "max_value")
    private Long maxValue;

    @Column(name = "gui_position")
    private String guiPosition;

    @Column(name = "entity_clazz")
    private String entityClazz;

    @Column(name = "default_value")
    private String defaultValue;

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "crm_custom_field_tmpl_val", joinColumns = @JoinColumn(name = "cft_id"))
    @MapKeyColumn(name = "list_key")
    @Column(name = "list_value")
    private Map<String, String> listValues = new LinkedHashMap<>();
}
