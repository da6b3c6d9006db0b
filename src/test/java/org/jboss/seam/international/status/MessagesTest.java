/*
 * Checks Messages against a HostFacesContext. The info, error and warn calls go into the faces
 * context as global messages, with their severities kept. Placeholders are filled from the
 * arguments, directly or through the "messages" bundle, and the flash is set to keep messages.
 * Clearing empties both Messages and the faces context.
 */
package org.jboss.seam.international.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import org.cyberix.host.Host;
import org.cyberix.host.HostFacesContext;
import org.jboss.seam.international.status.builder.BundleKey;
import org.junit.jupiter.api.Test;

class MessagesTest {

    @Test
    void queuesKeepsAndClearsFacesMessages() {
        // Released in finally so that the context is freed even when an assertion fails.
        FacesContext context = new HostFacesContext();
        try {
            Messages messages = Host.get(Messages.class);
            assertTrue(messages.isEmpty());
            messages.info(new BundleKey("messages", "status.saved"), "Contract 42");
            messages.error("Failed: {0}", "no data");
            // Called with no argument, so its "{0}" is left unformatted in the summary.
            messages.warn("Check {0}");
            assertFalse(messages.isEmpty());
            assertTrue(context.getExternalContext().getFlash().isKeepMessages());
            List<FacesMessage> queued = new ArrayList<>();
            context.getMessages(null).forEachRemaining(queued::add);
            assertEquals(3, queued.size());
            assertEquals(FacesMessage.SEVERITY_INFO, queued.get(0).getSeverity());
            // The bundle key status.saved, formatted with "Contract 42", gives "Contract 42
            // saved".
            assertEquals("Contract 42 saved", queued.get(0).getSummary());
            assertEquals(FacesMessage.SEVERITY_ERROR, queued.get(1).getSeverity());
            assertEquals("Failed: no data", queued.get(1).getSummary());
            assertEquals("Check {0}", queued.get(2).getSummary());
            // All messages were queued with a null client id, so they are global and the first
            // client id returned is null.
            assertNull(context.getClientIdsWithMessages().next());
            messages.clear();
            assertTrue(messages.isEmpty());
            // Clearing must also remove the messages already handed to the faces context, not only
            // those Messages holds.
            assertFalse(context.getMessages().hasNext());
        } finally {
            context.release();
        }
    }
}
