package com.obroto;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

/** A decryption key made for the tests in the throwaway keyring GNUPGHOME (set by the build); its agent stops with the tests. */
public final class TestGpg {

    public static final String UID = "axepta-test@test.invalid";

    static {
        // Key generation starts a gpg-agent. This hook stops it so it does not outlive the JVM.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                new ProcessBuilder("gpgconf", "--kill", "gpg-agent").start().waitFor();
            } catch (Exception e) {
                // the agent stops by itself once its folder is gone
            }
        }));
    }

    private TestGpg() {
    }

    /** Runs gpg in batch mode; fails on a non-zero exit. */
    public static void gpg(String... args) throws Exception {
        // Two leading slots hold the binary and --batch.
        String[] cmd = new String[args.length + 2];
        cmd[0] = "/usr/bin/gpg";
        cmd[1] = "--batch";
        System.arraycopy(args, 0, cmd, 2, args.length);
        // Output is merged and discarded, so an unread pipe can never fill and block waitFor.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("gpg failed: " + String.join(" ", cmd));
        }
    }

    /** Makes the key once per keyring, with no passphrase. */
    public static synchronized void ensureKey() throws Exception {
        Path home = Path.of(System.getenv("GNUPGHOME"));
        // An existing keybox means the key was made. The method is synchronized so concurrent
        // tests never generate twice.
        if (Files.exists(home.resolve("pubring.kbx"))) {
            return;
        }
        // Owner-only rights, as gpg expects for its home.
        Files.createDirectories(home, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
        gpg("--passphrase", "", "--quick-gen-key", UID, "default", "default", "never");
    }

    public static void encrypt(File plain, File encrypted) throws Exception {
        ensureKey();
        // "--trust-model always" lets gpg encrypt to the fresh, uncertified key without prompting.
        gpg("--yes", "--trust-model", "always", "-r", UID, "-o", encrypted.getPath(), "-e", plain.getPath());
    }

    public static void exportSecretKey(File to) throws Exception {
        ensureKey();
        gpg("--yes", "--armor", "-o", to.getPath(), "--export-secret-keys", UID);
    }
}
