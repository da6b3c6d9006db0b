// Stand-in of Seam International's status message, as the project's Faces messages read it.
package org.jboss.seam.international.status;

import java.io.Serializable;

import javax.faces.application.FacesMessage;

public interface Message extends Serializable {

    FacesMessage.Severity getSeverity();

    String getText();

    /** The detail text; null when the message has none. */
    String getDetail();

    /** The JSF client id the message is for; null for a global message. */
    String getTargets();
}
