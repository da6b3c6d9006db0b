// Stand-in of the platform's JNDI lookup of beans: the Host's bean of that simple class name.
package org.cyberix.commons.utils;

import org.cyberix.host.Host;

public class EjbUtils {

    public static Object getServiceInterface(String simpleClassName) {
        return Host.lookup(simpleClassName);
    }
}
