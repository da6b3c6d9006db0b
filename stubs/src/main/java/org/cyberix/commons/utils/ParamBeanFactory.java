// Stand-in of the platform's per-provider settings factory.
package org.cyberix.commons.utils;

import org.cyberix.host.Host;

public class ParamBeanFactory {

    public ParamBean getInstance() {
        return ParamBean.getInstance();
    }

    /** The chroot folder of the current user's provider. */
    public String getChrootDir() {
        return ParamBean.getInstance().getChrootDir(Host.currentUser().getProviderCode());
    }
}
