// Stand-in of the platform's string utilities: those of Apache Commons Lang.
package org.cyberix.commons.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
