// Stand-in of the card-payment SFTP server: Apache MINA SSHD serving a local folder on a free port of 127.0.0.1, key login only.
package org.cyberix.host;

import java.io.IOException;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.List;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class SftpServer implements AutoCloseable {

    private final SshServer sshd;
    private final PublicKey hostKey;

    /**
     * Serves a folder as "/" to one user, who logs in with the key of the given OpenSSH public key line
     * ("ssh-rsa AAAA… comment").
     */
    public SftpServer(Path root, String user, String authorizedKey) throws Exception {
        PublicKey allowed = PublicKeyEntry.parsePublicKeyEntry(authorizedKey).resolvePublicKey(null, null, null);
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider();
        sshd.setKeyPairProvider(hostKeys);
        sshd.setPublickeyAuthenticator((name, key, session) -> user.equals(name) && KeyUtils.compareKeys(allowed, key));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toAbsolutePath()));
        sshd.start();
        hostKey = hostKeys.loadKeys(null).iterator().next().getPublic();
    }

    public int getPort() {
        return sshd.getPort();
    }

    /** The known_hosts line of this server, as a client that names it by that host sees it. */
    public String getKnownHostsLine(String host) {
        return "[" + host + "]:" + getPort() + " " + PublicKeyEntry.toString(hostKey);
    }

    @Override
    public void close() throws IOException {
        sshd.stop(true);
    }
}
