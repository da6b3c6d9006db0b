// Stand-in of the platform's keystore of credentials: secret entries of a PKCS12 file that the settings name.
package org.cyberix.commons.keystore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.host.Host;

public class KeystoreManager {

    /** Whether the keystore file of setting keystore.path exists. */
    public static boolean existKeystore() {
        String path = Host.setting("keystore.path", "");
        return !path.isBlank() && new File(path).isFile();
    }

    /** The credential stored under that alias, null when there is none. */
    public static String retrieveCredential(String alias) {
        char[] password = Host.setting("keystore.password", "").toCharArray();
        try (InputStream in = new FileInputStream(Host.setting("keystore.path", ""))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyStore.Entry entry = keyStore.getEntry(alias, new KeyStore.PasswordProtection(password));
            return entry instanceof KeyStore.SecretKeyEntry secret ? new String(secret.getSecretKey().getEncoded(), StandardCharsets.UTF_8) : null;
        } catch (Exception e) {
            throw new BusinessException("Cannot read credential " + alias + " of the keystore", e);
        }
    }
}
