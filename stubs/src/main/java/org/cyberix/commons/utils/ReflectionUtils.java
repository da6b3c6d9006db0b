// Stand-in of the platform's reflection helper: a scan of the program's classes.
package org.cyberix.commons.utils;

import java.lang.annotation.Annotation;
import java.util.LinkedHashSet;
import java.util.Set;

import org.cyberix.host.Host;

public class ReflectionUtils {

    /** The program's classes of a package (and its sub-packages) that carry an annotation. */
    public static Set<Class<?>> getClassesAnnotatedWith(Class<? extends Annotation> annotation, String packagePrefix) {
        Set<Class<?>> classes = new LinkedHashSet<>();
        for (String name : Host.classNames()) {
            if (name.startsWith(packagePrefix + ".")) {
                try {
                    Class<?> c = Class.forName(name, false, ReflectionUtils.class.getClassLoader());
                    if (c.isAnnotationPresent(annotation)) {
                        classes.add(c);
                    }
                } catch (ClassNotFoundException | LinkageError e) {
                    // not a loadable class of the program
                }
            }
        }
        return classes;
    }
}
