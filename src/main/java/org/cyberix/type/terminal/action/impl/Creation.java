package org.cyberix.type.terminal.action.impl;

/**
 * The creation of terminals, as written in their history.
 */
public class Creation {

    /**
     * The code written in a terminal's history for a creation.
     */
    public String getCode() {
        return "CREATION";
    }
}
