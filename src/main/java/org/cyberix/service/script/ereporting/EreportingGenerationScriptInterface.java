package org.cyberix.service.script.ereporting;

import java.util.Map;

import org.cyberix.service.script.ScriptInterface;

/**
 * A script that writes the e-reporting file instead of the built-in marshaller.
 */
public interface EreportingGenerationScriptInterface extends ScriptInterface {

    /**
     * Writes the file.
     *
     * @param context {@code ERE_DOCUMENT} (the aggregated document), {@code SELLER}, {@code PERIOD_START} and
     *        {@code PERIOD_END}
     * @return the file's bytes
     */
    byte[] generate(Map<String, Object> context);
}
