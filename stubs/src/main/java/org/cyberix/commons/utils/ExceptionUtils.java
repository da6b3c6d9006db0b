// Stand-in of the platform's exception helper.
package org.cyberix.commons.utils;

public class ExceptionUtils {

    /** The innermost cause of an exception, the exception itself when it has none. */
    public static Throwable getRootCause(Throwable e) {
        Throwable t = e;
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        return t;
    }
}
