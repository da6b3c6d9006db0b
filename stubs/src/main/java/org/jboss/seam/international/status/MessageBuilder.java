// Stand-in of Seam International's message builder.
package org.jboss.seam.international.status;

public interface MessageBuilder {

    /** The message, its text resolved now. */
    Message build();
}
