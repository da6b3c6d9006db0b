// Stand-in of the platform's settings reader: the Host's settings (cyberix.properties, system properties).
package org.cyberix.commons.utils;

import java.io.File;

import org.cyberix.host.Host;

public class ParamBean {

    private static final ParamBean INSTANCE = new ParamBean();

    public static ParamBean getInstance() {
        return INSTANCE;
    }

    public String getProperty(String key, String defaultValue) {
        return Host.setting(key, defaultValue);
    }

    public void setProperty(String key, String value) {
        Host.settings().setProperty(key, value);
    }

    /** The root folder of a provider's files (setting providers.rootDir, then the provider code); the platform keeps it in place. */
    public String getChrootDir(String provider) {
        File root = new File(Host.setting("providers.rootDir", "target/chroot"), provider == null ? "" : provider);
        root.mkdirs();
        return root.getAbsolutePath();
    }
}
