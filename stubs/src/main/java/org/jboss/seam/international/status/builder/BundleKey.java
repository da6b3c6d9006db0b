// Stand-in of Seam International's bundle key: a resource bundle name and a key in it.
package org.jboss.seam.international.status.builder;

import java.io.Serializable;

public class BundleKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String bundle;
    private final String key;

    public BundleKey(String bundle, String key) {
        this.bundle = bundle;
        this.key = key;
    }

    public String getBundle() {
        return bundle;
    }

    public String getKey() {
        return key;
    }
}
