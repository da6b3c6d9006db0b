package org.cyberix.service.ereporting;

import jakarta.ejb.Stateless;
import jakarta.el.ELProcessor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.admin.Seller;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes the e-reporting files: written to a temporary file first, then moved to their name, so that a file under
 * its name is always whole.
 */
@Stateless
public class EreportingFilePublishingService {

    private static final Logger log = LoggerFactory.getLogger(EreportingFilePublishingService.class);

    /** File name when the setting gives no expression. */
    private static final String DEFAULT_FILE_NAME_EL = "#{fluxCode}_#{seller.code}_#{periodStart}_#{periodEnd}.xml";

    /** Suffix of the temporary file. */
    private static final String TEMP_SUFFIX = ".tmp";

    /**
     * Evaluates the file-name expression. It can use {@code seller}, {@code fluxCode}, and {@code periodStart} and
     * {@code periodEnd} as yyyyMMdd.
     *
     * @return the file name
     */
    public String resolveFileName(String fileNameEL, Seller seller, String fluxCode, Date periodStart, Date periodEnd) {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe.
        // Dates are formatted in the JVM's default time zone.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        ELProcessor el = new ELProcessor();
        el.defineBean("seller", seller);
        el.defineBean("fluxCode", fluxCode);
        el.defineBean("periodStart", day.format(periodStart));
        el.defineBean("periodEnd", day.format(periodEnd));
        // A null or blank expression falls back to the default. With the default, flux F10_3 and
        // seller S1 give F10_3_S1_<start>_<end>.xml, each date in yyyyMMdd.
        String expression = fileNameEL == null || fileNameEL.isBlank() ? DEFAULT_FILE_NAME_EL : fileNameEL;
        // The expression is evaluated with String as the expected type, so a result of another
        // type is coerced to a string.
        return (String) el.getELManager().getExpressionFactory()
                .createValueExpression(el.getELManager().getELContext(), expression, String.class).getValue(el.getELManager().getELContext());
    }

    /**
     * Writes the bytes to a temporary file in the folder, made when missing.
     *
     * @return the path of the temporary file
     */
    public String writeToTemp(byte[] bytes, String outputPath, String fileName) {
        // The temporary file sits in the same folder as the final one, so the later move stays
        // within one file system. Files.write replaces any temporary file of the same name that is
        // left over.
        Path temp = Paths.get(outputPath, fileName + TEMP_SUFFIX);
        try {
            Files.createDirectories(temp.getParent());
            Files.write(temp, bytes);
        } catch (IOException e) {
            throw new BusinessException("Cannot write the file " + temp + ": " + e, e);
        }
        return temp.toString();
    }

    /**
     * Gives the temporary file its name, replacing a file of that name.
     *
     * @return the path of the published file
     */
    public String finalizePublish(String tempFilePath, String outputPath, String fileName) {
        Path published = Paths.get(outputPath, fileName);
        try {
            // With ATOMIC_MOVE a reader sees either the previous file or the whole new one. If the
            // file system cannot move atomically, the move fails with an IOException and is
            // reported as a BusinessException.
            Files.move(Paths.get(tempFilePath), published, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new BusinessException("Cannot publish the file " + published + ": " + e, e);
        }
        return published.toString();
    }

    /**
     * Deletes a temporary file left by a failed generation.
     */
    public void discardTemp(String tempFilePath) {
        try {
            // A temporary file that is already gone is not an error. A failed delete is only
            // logged, so cleanup never replaces the failure that led to it.
            Files.deleteIfExists(Paths.get(tempFilePath));
        } catch (IOException e) {
            log.warn("Cannot delete the temporary file {}", tempFilePath, e);
        }
    }

    /**
     * Reads a published file.
     *
     * @throws BusinessException when it cannot be read
     */
    public byte[] readPublished(String path) {
        // A null path means the period never reached publishing. This case is reported as a
        // business failure, not as an I/O error.
        if (path == null) {
            throw new BusinessException("The period has no published file");
        }
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new BusinessException("Cannot read the published file " + path + ": " + e, e);
        }
    }
}
