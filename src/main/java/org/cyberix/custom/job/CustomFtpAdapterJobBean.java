/*
 * Downloads each regular file from a remote SFTP directory, archives the local copy, hands it to a
 * script for PGP decryption, files that copy into a success or error folder, then moves or removes
 * the remote file. execute drives the run: it builds local directories under the chroot root,
 * opens the session and channel through connectToFtp into an SFTPConnection holder, and loads the
 * signing secret key once via readSecretKey before looping over the listing. Each outcome goes
 * through log, which writes a row to the card payment log table and returns the code's label for
 * the job report. The total, ok, error and warning counters are written to the result in finally,
 * so they are set on every exit path.
 */
package org.cyberix.custom.job;

import com.obroto.axepta.exception.AxeptaException;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.vfs2.AllFileSelector;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.VFS;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.cyberix.admin.job.logging.JobLoggingInterceptor;
import org.cyberix.commons.utils.ParamBean;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.interceptor.PerformanceInterceptor;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.custom.CustomTableService;
import org.cyberix.service.job.JobExecutionService;
import org.cyberix.service.script.ScriptInstanceService;
import org.slf4j.Logger;

/**
 * The container pools stateless instances; fsManager and the date formatter are instance fields
 * that execute reads and writes within one call.
 */
@Stateless
public class CustomFtpAdapterJobBean  {

    /**
     * Report text used when the remote listing holds no regular files; no log row is written for
     * it.
     */
    private static final String LE_DOSSIER_FTP_DISTANT_EST_VIDE = "Le dossier ftp distant est vide.";
	/**
	 * Remote folder, relative to the remote directory, that receives processed files when
	 * moveOriginalFile is set.
	 */
	private static final String ARCHIVE = "archive";
    /**
     * Error codes are matched against the "code" column of ct_card_payment_error_code: 001 for
     * connection or key failures, 002 for a failed file, 900 for a decrypted file.
     */
    private static final String ERR_IMP_001 = "ERR_IMP_001";
    private static final String ERR_IMP_900 = "ERR_IMP_900";
    private static final String ERR_IMP_002 = "ERR_IMP_002";
    /**
     * Prefix that turns a path into a VFS URI; substring(FILE.length()) strips it again to get a
     * plain path for java.nio.
     */
    private static final String FILE = "file://";
    /**
     * Remote paths are relative to the channel's working directory, which connectToFtp sets with
     * cd(remoteDirectory).
     */
    private static final String CURRENT_DIR = "./";
    /**
     * Report texts are cut to this many characters via StringUtils.truncate.
     */
    private static final int REPORT_MSG_LENGTH = 200;
    /**
     * The pattern contains a slash, so each formatted value becomes two nested directory levels, a
     * year folder and a month folder.
     */
    private final SimpleDateFormat SDF_YYYY_MM = new SimpleDateFormat("yyyy/MM");

    @Inject
    private Logger log;

    @Inject
    private ParamBeanFactory paramBeanFactory;

    @Inject
    private JobExecutionService jobExecutionService;

    @Inject
    private CustomTableService customTableService;

    @Inject
    private ScriptInstanceService scriptInstanceService;

    /**
     * Assigned from VFS.getManager() for each downloaded file before any resolveFile call.
     */
    private FileSystemManager fsManager = null;

    /**
     * Handles FTP connection errors by logging the error and updating the job execution result.
     *
     * @param result The job execution result to be updated.
     * @param errorCode The error code to be used for logging.
     * @param errorCodes The list of error codes used for logging.
     */
    private void handleFtpConnectionError(JobExecutionResultImpl result, String errorCode,
                                          List<Map<String, Object>> errorCodes) {
        // The label is null when no id is present on the code entry, giving a report such as
        // "ERR_IMP_001 : null".
        String errLibelle = log(null, errorCodes, errorCode);
        String errLog = errorCode + " : " + errLibelle;
        result.setReport(StringUtils.truncate(errLog, REPORT_MSG_LENGTH, true));
        log.error(errLog);
    }

    /**
     * Handles the case when the remote directory is empty.
     *
     * @param result The job execution result to be updated.
     * @param errorMessage The error message to be reported.
     */
    private void handleEmptyRemoteDirectory(JobExecutionResultImpl result, String errorMessage) {
        // Unlike the error handlers, this writes no log row and logs nothing; only the report is
        // set.
        result.setReport(StringUtils.truncate(errorMessage, REPORT_MSG_LENGTH, true));
    }

    /**
     * Executes the job to download and process files from an SFTP server.
     *
     * @param result The job execution result to be updated.
     * @param jobInstance The job instance.
     * @param localDirectory The local directory where files will be downloaded.
     * @param remoteServer The remote server host.
     * @param remotePort The remote server port.
     * @param moveOriginalFile Flag to indicate whether to move the original file.
     * @param remoteDirectory The remote directory to search for files.
     * @param extention The file extension (not used).
     * @param ftpUsername The FTP username.
     * @param ftpProtocol The FTP protocol (not used).
     * @param sshKeyLocation The location of the SSH key.
     * @param sshPassphrase The passphrase for the SSH key.
     */
    @Interceptors({JobLoggingInterceptor.class, PerformanceInterceptor.class})
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public void execute(JobExecutionResultImpl result, JobInstance jobInstance, String localDirectory, String remoteServer, int remotePort,
                        boolean moveOriginalFile, String remoteDirectory, String extention, String ftpUsername, String ftpProtocol,
                        String sshKeyLocation, String sshPassphrase) {
        // Filled by connectToFtp; its fields stay null if connecting fails, which closeResources
        // tolerates.
        SFTPConnection sftpConnection = new SFTPConnection();
        // Declared outside the try so the finally block can close a stream left open by a failed
        // copy.
        InputStream remoteFileInputStream = null;

        int cpOk = 0;
        int cpKo = 0;
        int cpAll = 0;
        int cpWarn = 0;
        // Loaded before the try; each handler and each log call searches this list.
        List<Map<String, Object>> errorCodes = customTableService.list("ct_card_payment_error_code");

        try {
            ParamBean paramBean = paramBeanFactory.getInstance();
            String rootDir = paramBeanFactory.getChrootDir();
            log.info("axepta rootDir : {}", rootDir);
            // Removes every ".." pair before prefixing the chroot root, e.g. "/../data/in" becomes
            // "//data/in" and then rootDir + "//data/in".
            localDirectory = rootDir + localDirectory.replaceAll("\\.\\.", "");

            // mkdirs creates any missing parent directories as well.
            if (Files.notExists(Path.of(localDirectory))) {
                new File(localDirectory).mkdirs();
            }
            log.info("axepta localDirectory : {}", localDirectory);

            // Each of the four directories is read from its property, prefixed with the chroot
            // root and created; a blank property makes the value null.
            String archiveDir = createDirIfNotExists(paramBean, "axepta.archive.dir", "/imports/payment/card/archive");
            log.info("axepta archiveDir : {}", archiveDir);
            String inDir = createDirIfNotExists(paramBean, "axepta.in.dir", "/imports/payment/card/in");
            log.info("axepta inDir : {}", inDir);
            String pgpSuccesDir = createDirIfNotExists(paramBean, "axepta.decipher.succes.dir", "/imports/payment/card/decipher_succes");
            log.info("axepta pgpSuccesDir : {}", pgpSuccesDir);
            String pgpErrorDir = createDirIfNotExists(paramBean, "axepta.decipher.error.dir", "/imports/payment/card/decipher_error");
            log.info("axepta pgpErrorDir : {}", pgpErrorDir);

            // Only key-based login is attempted; a blank sshKeyLocation makes this false.
            boolean connected = connectToFtp(remoteServer, remotePort, remoteDirectory, ftpUsername, ftpProtocol,
                    errorCodes, sshKeyLocation, sshPassphrase, sftpConnection, rootDir);

            // No counter changes here, so the result reports zero items to process.
            if (!connected) {
                handleFtpConnectionError(result, ERR_IMP_001, errorCodes);
            } else {
                // "." is the remote directory, since connectToFtp changed into it.
                Vector<LsEntry> filesASVector = sftpConnection.getChannelSftp().ls(".");
                // The directory entries of the listing (self, parent, the archive folder) are no
                // files to import.
                filesASVector.removeIf(entry -> entry.getAttrs().isDir());
                if (filesASVector != null && !filesASVector.isEmpty()) {
                    List<LsEntry> files = new ArrayList<>(filesASVector);
                    // The count of the files in the listing.
                    cpAll = files.size();

                    // The key path is relative to the chroot root like the other local paths.
                    String pgpPrivatekeyPath = rootDir + paramBean.getProperty("axepta.pgp.private.key.location",
                            "/imports/payment/keys/axeptaPrivateKey.asc");
                    log.info("axepta pgpPrivatekeyPath : {}", pgpPrivatekeyPath);
                    String passphrase = paramBean.getProperty("axepta.pgp.passphrase", "password");
                    log.info("axepta passphrase : {}", "****");

                    // The key is read once for all files; failing to open it, parse it or find a
                    // signing key is caught below as ERR_IMP_001, and then no file is processed.
                    try (InputStream privateKeyInput = new BufferedInputStream(new FileInputStream(pgpPrivatekeyPath))) {

                        PGPSecretKey pgpSecretKey = readSecretKey(privateKeyInput, passphrase);
                        log.info("axepta pgpSecretKey : {}", pgpSecretKey);

                        for (LsEntry file : files) {
                            // Stops between files once isJobRunningOnThis returns false; the files
                            // not reached count only in cpAll.
                            if (!jobExecutionService.isJobRunningOnThis(result.getJobInstance())) {
                                break;
                            }

                            String remoteFile = file.getFilename();
                            // Skips the directory entries that an SFTP listing returns: self,
                            // parent and the archive folder.
                            if (!file.getAttrs().isDir()) {
                                // Starts with the separator so it can be appended directly to any
                                // directory path, e.g. "/pay.csv.pgp".
                                String relativePath = File.separatorChar + remoteFile;
                                String localFile = localDirectory + relativePath;
                                Path localPath = Paths.get(localFile);
                                try {
                                    // Each stream is closed once copied. It is kept in the outer
                                    // variable so the finally block closes the last one if its
                                    // copy failed.
                                    remoteFileInputStream = sftpConnection.getChannelSftp().get(remoteFile);
                                    // REPLACE_EXISTING overwrites a local file of the same name
                                    // left by an earlier run.
                                    long bytes = Files.copy(remoteFileInputStream, localPath, StandardCopyOption.REPLACE_EXISTING);
                                    remoteFileInputStream.close();
                                    // A zero-byte copy counts as an error and leaves the remote
                                    // file in place for the next run.
                                    boolean isDownloaded = bytes != 0L;
                                    if (isDownloaded) {
                                        try {
                                            // On failure the file is counted as an error and the
                                            // loop moves on, leaving both the local copy and the
                                            // remote file in place.
                                            fsManager = VFS.getManager();
                                        } catch (FileSystemException ex) {
                                            cpKo++;
                                            String errLibelle = log(remoteFile, errorCodes, ERR_IMP_002);
                                            String errLog = ERR_IMP_002 + " : " + errLibelle + " root cause : " + ex.getMessage();
                                            result.setReport(StringUtils.truncate(errLog, REPORT_MSG_LENGTH, true));
                                            log.error(errLog, ex);
                                            continue;
                                        }
                                        FileObject localFileObject = fsManager.resolveFile(FILE + localPath.toAbsolutePath().toString());

                                        // Archive folder for the current month, as a VFS URI under
                                        // archiveDir; it is created on disk from the same string
                                        // without the prefix.
                                        String cuurentArchiveDir = FILE
                                                + Paths.get(archiveDir).toAbsolutePath().toString()
                                                + File.separator
                                                + SDF_YYYY_MM.format(new Date());
                                        log.info("axepta cuurentArchiveDir : {}", cuurentArchiveDir);
                                        if(Files.notExists(Path.of(cuurentArchiveDir.substring(FILE.length())))) {
                                            new File(cuurentArchiveDir.substring(FILE.length())).mkdirs();
                                        }
                                        // For "pay.csv.pgp" this is cuurentArchiveDir +
                                        // "/pay.csv.pgp".
                                        String localArchiveFileAP = cuurentArchiveDir + relativePath;
                                        log.info("axepta localArchiveFileAP : {}", localArchiveFileAP);
                                        FileObject toArchiveFileObject = fsManager.resolveFile(localArchiveFileAP);
                                        // The encrypted download is archived before decryption, so
                                        // the archive holds every downloaded file whatever the
                                        // outcome.
                                        toArchiveFileObject.copyFrom(localFileObject, new AllFileSelector());
                                        log.info("axepta toArchiveFileObject : {}", toArchiveFileObject);
                                        String decryptedFile = inDir;
                                        if (Files.notExists(Path.of(decryptedFile))) {
                                            new File(decryptedFile).mkdirs();
                                        }
                                        decryptedFile = decryptedFile + relativePath;
                                        // Drops a trailing ".pgp" only: "pay.csv.pgp" gives
                                        // "pay.csv", while a name without that suffix keeps its
                                        // name inside inDir.
                                        decryptedFile = decryptedFile.replaceAll("\\.pgp$", "");
                                        File decryptedFileFile = new File(decryptedFile);
                                        // Creates the empty target beforehand; if it already
                                        // exists the call returns false and the existing file is
                                        // kept.
                                        decryptedFileFile.createNewFile();
                                        Map<String, Object> context = new HashMap<>();
                                        context.put("pgpSecretKey", pgpSecretKey);
                                        context.put("encryptedFile", localFile);
                                        context.put("decryptedFile", decryptedFile);
                                        context.put("passphrase", passphrase);
                                        // The script is looked up by name and receives the key,
                                        // passphrase and both paths; it reports failure by putting
                                        // an AxeptaException under "exception" in the returned
                                        // map.
                                        context = scriptInstanceService.execute("com.obroto.axepta.GpgDecryptionScript", context);
                                        AxeptaException ae = (AxeptaException) context.getOrDefault("exception", null);
                                        // Success means only that the returned map holds no
                                        // "exception" entry.
                                        boolean success = ae == null;
                                        if (success) {
                                            // Writes a log row for the file; the returned label is
                                            // not used.
                                            log(remoteFile, errorCodes, ERR_IMP_900);

                                            // relativePath already begins with a separator, so
                                            // none is added between the month folder and the file
                                            // name.
                                            String successFile = FILE
                                                    + Paths.get(pgpSuccesDir + File.separator + SDF_YYYY_MM.format(new Date())).toAbsolutePath().toString()
                                                    + relativePath;
                                            FileObject successFileObject = fsManager.resolveFile(successFile);
                                            successFileObject.copyFrom(localFileObject, new AllFileSelector());
                                            cpOk++;
                                        } else {
                                            String failedFile = FILE
                                                    + Paths.get(pgpErrorDir + File.separator  + SDF_YYYY_MM.format(new Date())).toAbsolutePath().toString()
                                                    + relativePath;
                                            FileObject failedFileObject = fsManager.resolveFile(failedFile);
                                            failedFileObject.copyFrom(localFileObject, new AllFileSelector());
                                            // Removes the target created above so inDir keeps only
                                            // output of successful decryptions.
                                            decryptedFileFile.delete();
                                            cpKo++;
                                            String errLibelle = log(remoteFile, errorCodes, ERR_IMP_002);
                                            String errLog = ERR_IMP_002 + " : " + errLibelle;
                                            // Each failure overwrites the report, so only the last
                                            // failing file's message remains.
                                            result.setReport(StringUtils.truncate(errLog, REPORT_MSG_LENGTH, true));
                                        }

                                        // The local download is deleted after either outcome;
                                        // copies remain in the archive and in the success or error
                                        // folder.
                                        localFileObject.delete();

                                        // The remote file is handled only after local processing
                                        // completes; if anything above throws, it stays on the
                                        // server.
                                        if (moveOriginalFile) {
                                            // For a file "pay.csv.pgp" the target is
                                            // "./archive/<year>/<month>/pay.csv.pgp".
                                            String remoteArchiveDir = ARCHIVE  + File.separator + SDF_YYYY_MM.format(new Date());
                                            String newpath = CURRENT_DIR + remoteArchiveDir  + File.separator + file.getFilename();
                                            createPath(sftpConnection.getChannelSftp(), remoteArchiveDir);
                                            // The rename already removes the file from its original location
                                            sftpConnection.getChannelSftp().rename(CURRENT_DIR + file.getFilename(), newpath);
                                        } else {
                                            sftpConnection.getChannelSftp().rm(CURRENT_DIR + file.getFilename());
                                        }
                                    } else {
                                        cpKo++;
                                        handleEmptyRemoteFile(result, remoteFile, ERR_IMP_002, errorCodes);
                                    }
                                } catch (Exception e) {
                                    cpKo++;
                                    handleDownloadError(result, remoteFile, ERR_IMP_002, errorCodes);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Covers failures outside the per-file catch, mainly reading the PGP key,
                        // and reports them with the root cause message.
                        handleFtpConnectionError(result, ERR_IMP_001, errorCodes, e);
                    }
                } else {
                    // An empty remote directory counts as one warning while cpAll stays zero.
                    cpWarn++;
                    handleEmptyRemoteDirectory(result, LE_DOSSIER_FTP_DISTANT_EST_VIDE);
                }
            }
        } catch (Exception e) {
            // The finally block still runs after this return, closing resources and writing the
            // counters.
            handleGeneralError(result, e);
            return;
        } finally {
            closeResources(remoteFileInputStream, sftpConnection.getChannelSftp(), sftpConnection.getSession());
            updateResultCounts(result, cpAll, cpKo, cpWarn, cpOk);
        }
    }

    /**
     * Walks the path one segment at a time, e.g. "archive/Y/M" checks "./archive", then
     * "./archive/Y", then "./archive/Y/M"; any stat failure is taken as absence and the folder is
     * created, while a failing mkdir propagates its SftpException.
     */
    private void createPath(ChannelSftp channelSftp, String remoteArchiveDir) throws SftpException {
        String[] folders = remoteArchiveDir.split("/");
        String currentDirectory = ".";

        for (String folder : folders) {
            currentDirectory += "/" + folder;
            try {
                channelSftp.stat(currentDirectory);
            } catch (Exception e) {
                channelSftp.mkdir(currentDirectory);
            }
        }

    }

    private void updateResultCounts(JobExecutionResultImpl result, int cpAll, int cpKo, int cpWarn, int cpOk) {
        result.setNbItemsToProcess(cpAll);
        result.setNbItemsProcessedWithError(cpKo);
        result.setNbItemsProcessedWithWarning(cpWarn);
        result.setNbItemsCorrectlyProcessed(cpOk);
    }

    /**
     * The report uses getMessage, which can be null for some exceptions.
     */
    private void handleGeneralError(JobExecutionResultImpl result, Exception exception) {
        log.error(exception.getLocalizedMessage(), exception);
        result.setReport(StringUtils.truncate(exception.getMessage(), REPORT_MSG_LENGTH, true));
    }

    /**
     * Each close sits in its own try so a failure on one does not skip the others; the stream
     * closes first, then the channel, then the session.
     */
    private void closeResources(InputStream remoteFileInputStream, ChannelSftp channelSftp, Session session) {
        try {
            if (remoteFileInputStream != null) {
                remoteFileInputStream.close();
            }
        } catch (IOException e) {
            log.error("Error closing remoteFileInputStream: {}", e.getMessage());
        }
        try {
            if (channelSftp != null && channelSftp.isConnected()) {
                channelSftp.disconnect();
            }
        } catch (Exception e) {
            log.error("Error disconnecting channelSftp: {}", e.getMessage());
        }
        try {
            if (session != null && session.isConnected()) {
                session.disconnect();
            }
        } catch (Exception e) {
            log.error("Error disconnecting session: {}", e.getMessage());
        }
    }

    /**
     * Overload that adds the exception message as root cause to the report and passes the
     * exception to the log.
     */
    private void handleFtpConnectionError(JobExecutionResultImpl result, String errorCode,
            List<Map<String, Object>> errorCodes, Exception exception) {
        String errLibelle = log(null, errorCodes, errorCode);
        String errLog = errorCode + " : " + errLibelle + " root cause : " + exception.getMessage();
        result.setReport(StringUtils.truncate(errLog, REPORT_MSG_LENGTH, true));
        log.error(errLog, exception);
    }

    /**
     * Records the file name with the code and reports the label without a root cause.
     */
    private void handleDownloadError(JobExecutionResultImpl result, String remoteFile, String errorCode,
            List<Map<String, Object>> errorCodes) {
        String errLibelle = log(remoteFile, errorCodes, errorCode);
        String errLog = errorCode + " : " + errLibelle;
        result.setReport(StringUtils.truncate(errLog, REPORT_MSG_LENGTH, true));
        log.error(errLog);
    }

    /**
     * Same as handleDownloadError, with a fixed root cause telling that the downloaded file had no
     * bytes.
     */
    private void handleEmptyRemoteFile(JobExecutionResultImpl result, String remoteFile, String errorCode,
            List<Map<String, Object>> errorCodes) {
        String errLibelle = log(remoteFile, errorCodes, errorCode);
        String errLog = errorCode + " : " + errLibelle + " root cause : file is empty";
        result.setReport(StringUtils.truncate(errLog, REPORT_MSG_LENGTH, true));
        log.error(errLog);
    }

    /**
     * Returns the first signing key in key-ring order; extracting its private key with the
     * passphrase checks that the passphrase works, and a wrong one throws PGPException.
     */
    private PGPSecretKey readSecretKey(InputStream secretKeyInput, String passphrase) throws IOException, PGPException {
        // Registering a provider whose name is already installed adds nothing, so repeated calls
        // are harmless.
        Security.addProvider(new BouncyCastleProvider());

        // The caller's stream is closed here when the method ends, whether it returns or throws.
        try (InputStream keyIn = secretKeyInput) {
            PGPSecretKeyRingCollection pgpSec = new PGPSecretKeyRingCollection(
                    PGPUtil.getDecoderStream(keyIn), new JcaKeyFingerprintCalculator());

            // Iterate over key rings to find the signing key
            Iterator<PGPSecretKeyRing> keyRingIter = pgpSec.getKeyRings();
            while (keyRingIter.hasNext()) {
                PGPSecretKeyRing keyRing = keyRingIter.next();
                Iterator<PGPSecretKey> keyIter = keyRing.getSecretKeys();
                while (keyIter.hasNext()) {
                    PGPSecretKey key = keyIter.next();
                    if (key.isSigningKey()) {
                        // Extract the private key with the passphrase
                        PBESecretKeyDecryptor decryptor = new JcePBESecretKeyDecryptorBuilder()
                                .setProvider("BC").build(passphrase.toCharArray());
                        // The extracted private key is not kept; the script receives the secret
                        // key and the passphrase instead.
                        key.extractPrivateKey(decryptor);
                        return key;
                    }
                }
            }
            // Reached when no ring holds a signing key; execute reports it as ERR_IMP_001.
            throw new IllegalArgumentException("Secret key for signing not found");
        }
    }

    /**
     * Connects with a private key only, checking the server against the known_hosts file in the
     * user's home; the session is stored in the holder as soon as it connects so closeResources
     * can disconnect it even if the channel fails.
     */
    private boolean connectToFtp(String remoteServer, int remotePort, String remoteDirectory, String ftpUsername,
                                 String ftpProtocol, List<Map<String, Object>> errorCodes, String sshKeyLocation,
                                 String sshPassphrase, SFTPConnection sftpConnection, String rootDir) {
        boolean login = false;

        try {
            if (StringUtils.isNotBlank(sshKeyLocation)) {

                // The key file path is relative to the chroot root.
                sshKeyLocation = rootDir + sshKeyLocation;

                JSch jsch = new JSch();
                jsch.setKnownHosts(Paths.get(System.getProperty("user.home"), ".ssh", "known_hosts").toString());

                // An encrypted key needs the passphrase; a blank one loads the key without it.
                if (StringUtils.isNotBlank(sshPassphrase)) {
                    jsch.addIdentity(sshKeyLocation, sshPassphrase);
                } else {
                    jsch.addIdentity(sshKeyLocation);
                }
                try {
                    Session session = jsch.getSession(ftpUsername, remoteServer, remotePort);

                    // Verify the server host key against the known hosts file without asking for confirmation
                    session.setConfig("StrictHostKeyChecking", "yes");

                    session.connect();
                    login = session.isConnected();
                    if (login) {
                        sftpConnection.setSession(session);

                        Channel channel = session.openChannel("sftp");
                        ChannelSftp channelSftp = (ChannelSftp) channel;
                        channelSftp.connect();
                        login = channelSftp.isConnected();
                        if (login) {
                            // Later relative paths such as "." and "./name" resolve against this
                            // directory.
                            channelSftp.cd(remoteDirectory);
                            sftpConnection.setChannelSftp(channelSftp);
                        }
                    }

                } catch (Exception e) {
                    // Exceptions are logged only; login keeps the last value assigned before the
                    // failure.
                    log.error(e.getLocalizedMessage(), e);
                    if (sftpConnection.getChannelSftp() != null && sftpConnection.getChannelSftp().isConnected()) {
                        sftpConnection.getChannelSftp().disconnect();
                    }

                    if (sftpConnection.getChannelSftp() != null && sftpConnection.getChannelSftp().isConnected()) {
                        sftpConnection.getChannelSftp().disconnect();
                    }

                }
            }

        } catch (Exception e) {
            // login failed
            log.error(e.getLocalizedMessage(), e);
        }

        return login;
    }

    /**
     * Records an entry in the card payment log for the given error code.
     *
     * @param fileName the processed file name, may be blank
     * @param errorCodes the known error codes
     * @param errCode the error code to record
     * @return a friendly error message
     */
    private String log(String fileName, List<Map<String, Object>> errorCodes, String errCode) {
        // Takes the first entry whose "code" equals errCode; get(0) needs at least one match, and
        // with none it throws IndexOutOfBoundsException.
        Map<String, Object> errorCodeEntry = errorCodes.parallelStream().filter(entry -> errCode.equals(entry.getOrDefault("code", ""))).collect(Collectors.toList()).get(0);
        // Without an "id" no row can reference the code, so nothing is written and null is
        // returned.
        if (MapUtils.isNotEmpty(errorCodeEntry) && errorCodeEntry.containsKey("id")) {
            Map<String, Object> log = new HashMap<>();
            log.put("date", new Date());
            if (StringUtils.isNotBlank(fileName)) {
                log.put("file_name", fileName);
            }
            log.put("error_code_id", errorCodeEntry.get("id"));
            customTableService.create("ct_card_payment_log", log);
            // The label comes from the "libelle" column and is null when absent.
            return (String) errorCodeEntry.getOrDefault("libelle", null);
        }
        return null;
    }

    /**
     * Returns the absolute directory under the chroot root, creating it if missing, or null when
     * the property value is blank.
     */
    private String createDirIfNotExists(ParamBean paramBean, String dirKey, String defaultPath) {
        String dir = paramBean.getProperty(dirKey, defaultPath);
        if (StringUtils.isNotBlank(dir)) {
            String targetDir = paramBeanFactory.getChrootDir() + dir;
            if (Files.notExists(Path.of(targetDir))) {
                new File(targetDir).mkdirs();
            }
            return targetDir;
        }
        return null;
    }

    /**
     * Holds the session and channel opened by connectToFtp so execute can use the channel and
     * closeResources can disconnect both.
     */
    class SFTPConnection implements Serializable {
        private static final long serialVersionUID = 1L;
        Session session = null;
        ChannelSftp channelSftp;

        public Session getSession() {
            return session;
        }

        public void setSession(Session session) {
            this.session = session;
        }

        public ChannelSftp getChannelSftp() {
            return channelSftp;
        }

        public void setChannelSftp(ChannelSftp channelSftp) {
            this.channelSftp = channelSftp;
        }
    }

}
