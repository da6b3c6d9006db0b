// Stand-in of the JSF runtime's FacesContext of a request: it holds the queued messages and the flash's keep-messages flag.
package org.cyberix.host;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.ExternalContextWrapper;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextWrapper;
import javax.faces.context.Flash;
import javax.faces.context.FlashWrapper;

/**
 * The FacesContext of the running request, as the JSF runtime makes one: creating it makes it the current instance,
 * {@link #release()} ends it. Members that no part calls are not held (they fail).
 */
public class HostFacesContext extends FacesContextWrapper {

    private final List<FacesMessage> messages = new ArrayList<>();
    private final Map<FacesMessage, String> clientIds = new IdentityHashMap<>();
    private boolean keepMessages;

    private final Flash flash = new FlashWrapper() {
        @Override
        public boolean isKeepMessages() {
            return keepMessages;
        }

        @Override
        public void setKeepMessages(boolean keep) {
            keepMessages = keep;
        }
    };

    private final ExternalContext externalContext = new ExternalContextWrapper() {
        @Override
        public Flash getFlash() {
            return flash;
        }
    };

    public HostFacesContext() {
        setCurrentInstance(this);
    }

    @Override
    public void addMessage(String clientId, FacesMessage message) {
        messages.add(message);
        clientIds.put(message, clientId);
    }

    /** Every queued message; its iterator removes. */
    @Override
    public Iterator<FacesMessage> getMessages() {
        return messages.iterator();
    }

    /** The messages for a client id, the global ones for null. */
    @Override
    public Iterator<FacesMessage> getMessages(String clientId) {
        return messages.stream().filter(m -> Objects.equals(clientIds.get(m), clientId)).iterator();
    }

    @Override
    public Iterator<String> getClientIdsWithMessages() {
        return messages.stream().map(clientIds::get).distinct().iterator();
    }

    @Override
    public ExternalContext getExternalContext() {
        return externalContext;
    }

    @Override
    public void release() {
        setCurrentInstance(null);
    }
}
