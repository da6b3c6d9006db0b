package com.obroto.axepta;

import com.obroto.axepta.exception.AxeptaException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.service.script.Script;

/**
 * Runs gpg to decrypt one file. It takes the "encryptedFile" and "decryptedFile" paths from the
 * context and reports failure by putting an "exception" entry in the context rather than throwing.
 */
public class GpgDecryptionScript extends Script {

    private static final long serialVersionUID = 1L;
    private static final String DECRYPT_SYSTEM_CMD = "/usr/bin/gpg --quiet --batch --yes --decrypt --trust-model always --output %s %s";

    /**
     * Holds the lines collected during one run: the command, the gpg output and errors, and any
     * error text. It is shared across calls, so each run must clear it first.
     */
    private List<String> reportLines = new ArrayList<>();

    @Override
    public void execute(Map<String, Object> context) throws BusinessException {
        try {
            String encryptedFile = (String) context.getOrDefault("encryptedFile", null);
            String decryptedFile = (String) context.getOrDefault("decryptedFile", null);

            if (StringUtils.isBlank(encryptedFile)) {
                throw new AxeptaException("encryptedFile param cannot be empty");
            }

            if (StringUtils.isBlank(decryptedFile)) {
                throw new AxeptaException("decryptedFile param cannot be empty");
            }

            // Clearing here keeps lines from an earlier run out of this run's failure message.
            reportLines.clear();
            boolean decrypted = decryptFile(encryptedFile, decryptedFile);
            if (!decrypted) {
                throw new AxeptaException(String.join(", ", reportLines));
            }

        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
            context.put("exception", new AxeptaException(e.getLocalizedMessage(), e));
        }
    }

    private boolean decryptFile(String fileToDecrypt, String fileDest)  {
        boolean success;
        try {
            // execute already rejects blank destinations, so this branch is only reached by direct
            // calls that pass null.
            if (fileDest == null) {
                log.error("Couldn't identify directory destination {} of file to decrypt {}", fileToDecrypt);
                reportLines.add("Couldn't identify directory destination of file to decrypt: " + fileToDecrypt);
                return false;
            }

            // This string only goes into the report; the process is started from cmdArgs below,
            // and both must list the same options.
            String cmd = String.format(DECRYPT_SYSTEM_CMD, fileDest, fileToDecrypt);
            reportLines.add("$> " + cmd);
            // File paths are passed as single arguments so they cannot add extra gpg options
            String[] cmdArgs = {"/usr/bin/gpg", "--quiet", "--batch", "--yes", "--decrypt", "--trust-model", "always",
                    "--output", fileDest, fileToDecrypt};
            Process p = new ProcessBuilder(cmdArgs).redirectErrorStream(true).start();
            BufferedReader br = new BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
            String s;
            // gpg's stderr is merged into stdout, so its errors reach the report. Both are drained
            // before waitFor, so a full output pipe cannot leave gpg blocked while this thread waits.
            while ((s = br.readLine()) != null) {
                reportLines.add(s);
            }
            p.waitFor();
            p.destroy();
            success = p.exitValue() == 0;

        } catch (Exception e) {
            log.error("Error on decrypting file {}", fileToDecrypt, e);
            reportLines.add("ERROR on executing cmd system to decrypt file " + fileToDecrypt + ". error:" + e.getMessage());
            success = false;
        }
        return success;
    }
}
