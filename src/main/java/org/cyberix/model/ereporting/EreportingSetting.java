package org.cyberix.model.ereporting;

import jakarta.persistence.*;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.scripts.ScriptInstance;

import lombok.Getter;
import lombok.Setter;

/**
 * E-reporting setting of one seller, or the default of every seller when it names none. A seller is generated for when
 * its setting is enabled; its empty fields take the default's values.
 */
@Entity
@Table(name = "ereporting_setting")
@Getter
@Setter
public class EreportingSetting extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * At most one setting per seller. The default is the row that names no seller.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "seller_id", unique = true)
    private Seller seller;

    /**
     * A primitive, so a new setting is disabled until this is set.
     */
    @Column(name = "enabled")
    private boolean enabled;

    /**
     * When null, the default setting's regime applies, as it does for the other empty fields.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "vat_regime")
    private EreportingVatRegimeEnum vatRegime;

    /** The seller opted to pay VAT on debits. */
    @Column(name = "debit_option")
    private Boolean debitOption;

    /** Folder of the generated files; a relative one is under the provider's files. */
    @Column(name = "output_path")
    private String outputPath;

    /** Expression of the file name, e.g. {@code #{fluxCode}_#{seller.code}_#{periodStart}.xml}. */
    @Column(name = "file_name_el")
    private String fileNameEL;

    /** Script that writes the document instead of the built-in marshaller. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "generation_script_id")
    private ScriptInstance generationScript;
}
