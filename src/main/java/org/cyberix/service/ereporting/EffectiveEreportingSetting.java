package org.cyberix.service.ereporting;

import org.cyberix.model.ereporting.EreportingVatRegimeEnum;
import org.cyberix.model.scripts.ScriptInstance;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The e-reporting setting that applies to one seller: its own values, the default setting's where it has none.
 */
@Getter
@AllArgsConstructor
public class EffectiveEreportingSetting {

    /**
     * A null regime excludes the seller, and the generation entry points then return null for it.
     */
    private final EreportingVatRegimeEnum vatRegime;

    private final boolean debitOption;

    private final String outputPath;

    /**
     * A null or blank expression makes file publishing fall back to its default file-name
     * expression.
     */
    private final String fileNameEL;

    private final ScriptInstance generationScript;
}
