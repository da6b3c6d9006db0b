/*
 * Runs the FTP adapter job three times against an in-process SFTP server. It checks where files
 * end up locally and remotely and what the card payment log holds. The local payment folder is
 * cleared before the SSH key pair and GPG secret key are written, because clearing would delete
 * the key. The remote folder holds one encrypted file, an empty one, a plain-text one and a
 * dangling symbolic link. The first run has no known_hosts entry, the second processes the files,
 * and the third sees what the second left.
 */
package org.cyberix.custom.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.host.Host;
import org.cyberix.host.SftpServer;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.obroto.TestGpg;

class CustomFtpAdapterJobTest {

    @TempDir
    Path tmp;

    @Test
    void downloadsDecryptsAndFilesTheRemoteFiles() throws Exception {
        String chroot = Host.get(ParamBeanFactory.class).getChrootDir();
        Path payment = Path.of(chroot, "imports/payment");
        if (Files.exists(payment)) {
            try (Stream<Path> files = Files.walk(payment)) {
                // Reverse order puts children before their folders, since File.delete removes a
                // folder only when it is empty.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        KeyPair sshKey = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        // The setting is appended to the chroot by plain concatenation, so its path must begin
        // with a separator.
        File sshKeyFile = new File(chroot + Host.setting("axepta.remote.ftp.ssh.pass", null));
        sshKeyFile.getParentFile().mkdirs();
        sshKey.writePrivateKey(sshKeyFile.getPath());
        ByteArrayOutputStream publicKey = new ByteArrayOutputStream();
        sshKey.writePublicKey(publicKey, "axepta");
        TestGpg.exportSecretKey(payment.resolve("keys/axeptaPrivateKey.asc").toFile());

        // The server's root is tmp/sftp, so the job's remote directory "/outgoing" maps here.
        Path remote = Files.createDirectories(tmp.resolve("sftp/outgoing"));
        Path plain = Files.writeString(tmp.resolve("CB_0101.csv"), "CB;42.00");
        TestGpg.encrypt(plain.toFile(), remote.resolve("CB_0101.csv.pgp").toFile());
        Files.writeString(remote.resolve("EMPTY.csv.pgp"), "");
        Files.writeString(remote.resolve("BAD.csv.pgp"), "not encrypted");
        // listed, but its download fails: it is that file's error, and the others are still taken
        Files.createSymbolicLink(remote.resolve("GONE.csv.pgp"), remote.resolve("removed.csv.pgp"));

        JobInstance jobInstance = new JobInstance();
        jobInstance.setCode("FTP-ADAPTER-TEST");
        jobInstance.setCfValue("CustomFtpAdapterJob_localDirectory", "/imports/payment/card/download");
        jobInstance.setCfValue("CustomFtpAdapterJob_remoteDirectory", "/outgoing");
        jobInstance.setCfValue("CustomFtpAdapterJob_moveOriginalFile", "TRUE");
        jobInstance.setCfValue("CustomFtpAdapterJob_ftpProtocol", "SFTP");
        String userHome = System.getProperty("user.home");
        // The server accepts only the configured user with this public key, and the job connects
        // to the port set next.
        try (SftpServer server = new SftpServer(tmp.resolve("sftp"), Host.setting("axepta.remote.ftp.user", null), publicKey.toString().trim())) {
            Host.settings().setProperty("axepta.remote.ftp.server.port", String.valueOf(server.getPort()));
            // Points user.home at tmp/home so that the job's known_hosts lookup reads
            // tmp/home/.ssh; the finally block restores it.
            System.setProperty("user.home", Files.createDirectories(tmp.resolve("home/.ssh")).getParent().toString());

            JobExecutionResultImpl unknownHost = Host.get(CustomFtpAdapterJob.class).execute(jobInstance);
            // With no known_hosts entry yet, the host key is rejected and the report carries the
            // connection error.
            assertEquals("ERR_IMP_001 : Connexion au serveur SFTP impossible", unknownHost.getReport());

            Files.writeString(tmp.resolve("home/.ssh/known_hosts"), server.getKnownHostsLine(Host.setting("axepta.remote.ftp.server.uri", null)) + "\n");
            JobExecutionResultImpl result = Host.get(CustomFtpAdapterJob.class).execute(jobInstance);
            assertEquals(1, result.getNbItemsCorrectlyProcessed());
            // Of the four remote files only CB_0101 decrypts; EMPTY, BAD and GONE each count as an
            // error.
            assertEquals(3, result.getNbItemsProcessedWithError());
            // a later run lists the archive folder that the first one made, and takes it for no file
            JobExecutionResultImpl again = Host.get(CustomFtpAdapterJob.class).execute(jobInstance);
            // The two errors are EMPTY and GONE again, because only the processed files went to
            // the remote archive.
            assertEquals(List.of(0L, 2L), List.of(again.getNbItemsCorrectlyProcessed(), again.getNbItemsProcessedWithError()));
        } finally {
            System.setProperty("user.home", userHome);
        }
        Path card = payment.resolve("card");
        // The month is computed at assertion time, so a run that crosses a month end would look in
        // the wrong month folder.
        String month = new SimpleDateFormat("yyyy/MM").format(new Date());
        assertEquals("CB;42.00", Files.readString(card.resolve("in/CB_0101.csv")));
        assertFalse(Files.exists(card.resolve("in/BAD.csv")));
        assertFalse(Files.exists(card.resolve("download/archive")));
        assertTrue(Files.exists(card.resolve("decipher_succes/" + month + "/CB_0101.csv.pgp")));
        assertTrue(Files.exists(card.resolve("decipher_error/" + month + "/BAD.csv.pgp")));
        assertEquals(Set.of("CB_0101.csv.pgp", "BAD.csv.pgp"), Set.of(card.resolve("archive/" + month).toFile().list()));
        // The empty file and the link stay on the server, and the two processed files went into
        // the dated archive.
        assertEquals(Set.of("archive", "EMPTY.csv.pgp", "GONE.csv.pgp"), Set.of(remote.toFile().list()));
        assertEquals(Set.of("CB_0101.csv.pgp", "BAD.csv.pgp"), Set.of(remote.resolve("archive/" + month).toFile().list()));

        @SuppressWarnings("unchecked")
        List<Object[]> logged = Host.em().createNativeQuery("select c.code, l.file_name from ct_card_payment_log l join ct_card_payment_error_code c on c.id = l.error_code_id order by c.code, l.file_name").getResultList();
        assertEquals(List.of("ERR_IMP_001 null", "ERR_IMP_002 BAD.csv.pgp", "ERR_IMP_002 EMPTY.csv.pgp", "ERR_IMP_002 EMPTY.csv.pgp", "ERR_IMP_002 GONE.csv.pgp",
                "ERR_IMP_002 GONE.csv.pgp", "ERR_IMP_900 CB_0101.csv.pgp"),
                logged.stream().map(r -> r[0] + " " + r[1]).toList());
    }
}
