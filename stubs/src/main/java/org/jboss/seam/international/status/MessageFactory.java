// Stand-in of Seam International's message factory: builders of messages of a severity from a bundle key or a text.
package org.jboss.seam.international.status;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import javax.faces.application.FacesMessage;

import org.jboss.seam.international.status.builder.BundleKey;

public class MessageFactory implements Serializable {

    private static final long serialVersionUID = 1L;

    public MessageBuilder info(BundleKey key, Object... params) {
        return builder(FacesMessage.SEVERITY_INFO, () -> text(key), params);
    }

    public MessageBuilder warn(BundleKey key, Object... params) {
        return builder(FacesMessage.SEVERITY_WARN, () -> text(key), params);
    }

    public MessageBuilder error(BundleKey key, Object... params) {
        return builder(FacesMessage.SEVERITY_ERROR, () -> text(key), params);
    }

    public MessageBuilder fatal(BundleKey key, Object... params) {
        return builder(FacesMessage.SEVERITY_FATAL, () -> text(key), params);
    }

    public MessageBuilder info(String text, Object... params) {
        return builder(FacesMessage.SEVERITY_INFO, () -> text, params);
    }

    public MessageBuilder warn(String text, Object... params) {
        return builder(FacesMessage.SEVERITY_WARN, () -> text, params);
    }

    public MessageBuilder error(String text, Object... params) {
        return builder(FacesMessage.SEVERITY_ERROR, () -> text, params);
    }

    public MessageBuilder fatal(String text, Object... params) {
        return builder(FacesMessage.SEVERITY_FATAL, () -> text, params);
    }

    /** The text of a key in its resource bundle (a properties file on the class path). */
    private static String text(BundleKey key) {
        // The bundle is looked up in the JVM's default locale, while Seam International resolves
        // bundle keys in the current user's locale.
        return ResourceBundle.getBundle(key.getBundle()).getString(key.getKey());
    }

    /** A global message of that severity; the parameters fill the {0}, {1}… of the text. */
    private static MessageBuilder builder(FacesMessage.Severity severity, Supplier<String> template, Object... params) {
        return () -> {
            String text = params == null || params.length == 0 ? template.get() : MessageFormat.format(template.get(), params);
            return new Message() {
                private static final long serialVersionUID = 1L;

                public FacesMessage.Severity getSeverity() {
                    return severity;
                }

                public String getText() {
                    return text;
                }

                public String getDetail() {
                    return null;
                }

                // Every message built here is global and has no detail; Seam's template builders
                // can also set targets and a detail text.
                public String getTargets() {
                    return null;
                }
            };
        };
    }
}
