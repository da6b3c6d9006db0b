/*
 * Integration tests that run scripts through ScriptInstanceService in an in-process Host. They
 * cover GPG decryption, multisite order cancellation, RFP processing of CSV and Excel files, and
 * Paytweak payment links against a local test server. Each script is run by class name with a
 * mutable context map, and counters, reports and caught exceptions are read back from that map.
 * Database work is committed through Host.inTransaction, and the entity manager is cleared before
 * the results are read back. The RFP tests use folders under the DEFAULT provider's root, wiped
 * before each run.
 */
package com.obroto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.http.entity.StringEntity;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.commons.utils.ParamBean;
import org.cyberix.host.Host;
import org.cyberix.host.PaytweakServer;
import org.cyberix.model.WorkflowInstanceExt;
import org.cyberix.model.generic.wf.WorkflowInstance;
import org.cyberix.model.order.Order;
import org.cyberix.model.order.OrderItem;
import org.cyberix.model.order.OrderStatusEnum;
import org.cyberix.service.script.Script;
import org.cyberix.service.script.ScriptInstanceService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obroto.axepta.exception.AxeptaException;
import com.obroto.contrat.workflow.activation.multisite.AnnulerCommandeMSScript;
import com.obroto.relance.PaytweakUtils;
import com.obroto.rfp.RfpFileProcessingScript;

class ObrotoScriptsTest {

    /**
     * JUnit gives each test a fresh temporary folder, used here for the GPG input and output
     * files.
     */
    @TempDir
    Path tmp;

    private static Map<String, Object> run(Class<?> script, Map<String, Object> context) {
        // The context is passed by reference, so the map must be mutable; callers wrap Map.of in a
        // HashMap because the script writes its results into it.
        return Host.get(ScriptInstanceService.class).execute(script.getName(), context);
    }

    @Test
    void gpgDecryptsAFileAndReportsFailures() throws Exception {
        File plain = tmp.resolve("payments.txt").toFile();
        Files.writeString(plain.toPath(), "CB;42.00");
        File encrypted = tmp.resolve("payments.txt.pgp").toFile();
        // The plaintext is encrypted by a test helper, so the success case decrypts known content.
        TestGpg.encrypt(plain, encrypted);
        File decrypted = tmp.resolve("out.txt").toFile();
        Map<String, Object> ok = run(com.obroto.axepta.GpgDecryptionScript.class,
                new HashMap<>(Map.of("encryptedFile", encrypted.getPath(), "decryptedFile", decrypted.getPath())));
        // On success the script leaves no exception in the context.
        assertNull(ok.get("exception"));
        assertEquals("CB;42.00", Files.readString(decrypted.toPath()));

        // Decrypting a file that is not PGP must fail with AxeptaException carrying gpg's message.
        // A fresh output path keeps the earlier output file out of the way.
        Map<String, Object> notPgp = run(com.obroto.axepta.GpgDecryptionScript.class,
                new HashMap<>(Map.of("encryptedFile", plain.getPath(), "decryptedFile", decrypted.getPath() + "2")));
        assertInstanceOf(AxeptaException.class, notPgp.get("exception"));
        // The actual message is passed as the assertion message so that a mismatch shows what gpg
        // reported.
        assertTrue(((Exception) notPgp.get("exception")).getMessage().contains("gpg: no valid OpenPGP data found"), ((Exception) notPgp.get("exception")).getMessage());
        // A blank encryptedFile and then a missing decryptedFile must each be rejected with their
        // own message, read back from the context.
        Map<String, Object> blank = run(com.obroto.axepta.GpgDecryptionScript.class, new HashMap<>(Map.of("encryptedFile", " ")));
        assertEquals("encryptedFile param cannot be empty", ((Exception) blank.get("exception")).getMessage());
        blank = run(com.obroto.axepta.GpgDecryptionScript.class, new HashMap<>(Map.of("encryptedFile", encrypted.getPath())));
        assertEquals("decryptedFile param cannot be empty", ((Exception) blank.get("exception")).getMessage());
    }

    @Test
    void annulerCommandeCancelsTheItemOfTheWorkflowAndItsOrder() {
        // The order and its two items are committed in their own transaction so that the script,
        // running in a later transaction, finds them.
        OrderItem[] items = Host.inTransaction(() -> {
            Order order = new Order();
            order.setCode("OBS-ORDER-MS");
            Host.em().persist(order);
            OrderItem[] created = new OrderItem[2];
            for (int i = 0; i < 2; i++) {
                created[i] = new OrderItem();
                created[i].setCode("OBS-ITEM-MS-" + i);
                created[i].setOrder(order);
                Host.em().persist(created[i]);
            }
            return created;
        });
        WorkflowInstance instance = new WorkflowInstance();
        // The workflow instance points at the first item only, so the second item shows whether
        // the cancellation stays limited to that item.
        instance.setEntityInstanceId(items[0].getId());
        Host.inTransaction(() -> run(AnnulerCommandeMSScript.class, new HashMap<>(Map.of("WF_INS_EXT", new WorkflowInstanceExt(instance)))));

        // Clearing the entity manager makes the finds below reload the rows from the database
        // instead of returning cached entities.
        Host.em().clear();
        assertEquals(OrderStatusEnum.CANCELLED, Host.em().find(OrderItem.class, items[0].getId()).getStatus());
        // The other item keeps ACKNOWLEDGED, while its order is still cancelled with the script's
        // message, compared exactly.
        assertEquals(OrderStatusEnum.ACKNOWLEDGED, Host.em().find(OrderItem.class, items[1].getId()).getStatus());
        Order order = Host.em().find(Order.class, items[0].getOrder().getId());
        assertEquals(OrderStatusEnum.CANCELLED, order.getStatus());
        assertEquals("Retratctation", order.getStatusMessage());

        // An id of -1 matches no item, and unlike the GPG failures this BusinessException
        // propagates out of the run and the transaction.
        instance.setEntityInstanceId(-1L);
        assertThrows(BusinessException.class, () -> Host.inTransaction(
                () -> run(AnnulerCommandeMSScript.class, new HashMap<>(Map.of("WF_INS_EXT", new WorkflowInstanceExt(instance))))));
    }

    /** A file-processing script as a script writer makes one: a row needs a numeric amount. */
    public static class AmountImporter extends RfpFileProcessingScript {
        private static final long serialVersionUID = 1L;

        public AmountImporter() {
            // The header must begin with name, then a semicolon or a pipe, then amount, so both
            // separators pass the header check.
            csvHeaderPattern = "^name[;|]amount";
        }

        @Override
        public void processRow(Map<String, String> row, List<Map<String, String>> processed, List<Map<String, String>> rejected) {
            // An amount needs digits with an optional fraction: "12.5" and "7" pass, while "n/a"
            // and an empty cell fail. The tests expect the exception's message to become the row's
            // rejection reason.
            if (!row.get("amount").matches("\\d+(\\.\\d+)?")) {
                throw new IllegalArgumentException("amount is not a number");
            }
            processed.add(row);
        }
    }

    /** An empty input folder under the provider's root; the other folders of a run beside it. */
    private static Path rfpInput(String name) throws Exception {
        // The folder is resolved under the DEFAULT provider's root, because the context gives the
        // script paths relative to that root.
        Path root = Path.of(ParamBean.getInstance().getChrootDir("DEFAULT"), name);
        if (Files.exists(root)) {
            try (Stream<Path> files = Files.walk(root)) {
                // Reverse order puts deeper paths before their parents, so files are deleted
                // before the folders that hold them.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        // Only the input folder is created; the out, reject, archive and error folders are
        // siblings named in the context.
        return Files.createDirectories(root.resolve("in"));
    }

    private static Map<String, Object> rfpContext(String name) {
        return new HashMap<>(Map.of("inputDir", name + "/in", "outputDir", name + "/out", "rejectDir", name + "/reject", "archiveDir", name + "/archive",
                "errorDir", name + "/error"));
    }

    private static void workbook(Path file, String[][] rows) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file.toFile())) {
            var sheet = wb.createSheet();
            for (int r = 0; r < rows.length; r++) {
                // Each row fills the first two cells of the first sheet as strings, including an
                // empty string for a missing amount.
                sheet.createRow(r).createCell(0).setCellValue(rows[r][0]);
                sheet.getRow(r).createCell(1).setCellValue(rows[r][1]);
            }
            wb.write(out);
        }
    }

    @Test
    void rfpProcessesCsvAndExcelFilesAndSortsThemOut() throws Exception {
        Path in = rfpInput("obs-rfp");
        Path root = in.getParent();
        Files.writeString(in.resolve("sites.csv"), "name;amount\nsite A;12.5\nsite B;n/a\n");
        Files.writeString(in.resolve("header.csv"), "nom;montant\nsite C;3\n");
        Files.writeString(in.resolve("notes.txt"), "x");
        workbook(in.resolve("sites2.xlsx"), new String[][] { { "name", "amount" }, { "site D", "7" }, { "site E", "" } });
        Map<String, Object> context = rfpContext("obs-rfp");
        // sites.csv and the converted sites2 file each import one of two rows, which counts as a
        // warning. The bad header and the .txt file each count as a failure, giving 0 OK, 2
        // warnings and 2 failures.
        run(AmountImporter.class, context);

        assertEquals(0L, context.get(Script.JOB_RESULT_NB_OK));
        assertEquals(2L, context.get(Script.JOB_RESULT_NB_WARN));
        assertEquals(2L, context.get(Script.JOB_RESULT_NB_KO));
        String report = (String) context.get(Script.JOB_RESULT_REPORT);
        assertTrue(report.contains("sites.csv : Rows imported 1/2") && report.contains("sites2.csv : Rows imported 1/2"), report);
        assertTrue(report.contains("header.csv : The first line does not match") && report.contains("notes.txt : Unsupported file format"), report);
        // Each output file holds a quoted data row and its unquoted header, and sorting puts the
        // quoted lines first because a double quote sorts before letters.
        assertEquals(List.of("\"site A\";\"12.5\"", "\"site D\";\"7\"", "name;amount", "name;amount"), lines(root.resolve("out")));
        // Rejected rows keep their fields and add the reason column; an empty amount shows as an
        // empty field between two semicolons.
        assertEquals(List.of("\"site B\";\"n/a\";\"amount is not a number\"", "\"site E\";;\"amount is not a number\"", "name;amount;rejection_reason",
                "name;amount;rejection_reason"), lines(root.resolve("reject")));
        // Both processed files are archived and both failures are moved to the error folder,
        // leaving the input folder empty.
        assertEquals(2, root.resolve("archive").toFile().list().length);
        assertEquals(2, root.resolve("error").toFile().list().length);
        assertEquals(0, in.toFile().list().length);
    }

    @Test
    void rfpTakesAnUpperCaseExcelNameAndAPipeSeparatorAndFailsUnreadableFiles() throws Exception {
        Path in = rfpInput("obs-rfp2");
        Path root = in.getParent();
        workbook(in.resolve("SITES.XLSX"), new String[][] { { "name", "amount" }, { "site F", "5" } });
        // The opening quote before note is never closed, which makes this CSV unreadable.
        Files.writeString(in.resolve("quote.csv"), "name;amount;\"note\nsite G;6;x\n");
        Files.writeString(in.resolve("corrupt.xlsx"), "not a workbook");
        Map<String, Object> context = rfpContext("obs-rfp2");
        run(AmountImporter.class, context);

        // SITES.XLSX is accepted despite its upper-case extension; the unbalanced quote and the
        // corrupt workbook count as the two failures.
        assertEquals(List.of(1L, 0L, 2L), List.of(context.get(Script.JOB_RESULT_NB_OK), context.get(Script.JOB_RESULT_NB_WARN), context.get(Script.JOB_RESULT_NB_KO)));
        String report = (String) context.get(Script.JOB_RESULT_REPORT);
        assertTrue(report.contains("SITES.csv : Rows imported 1/1") && report.contains("quote.csv : Error processing CSV file")
                && report.contains("corrupt.xlsx : Error converting Excel to CSV"), report);
        assertEquals(List.of("\"site F\";\"5\"", "name;amount"), lines(root.resolve("out")));
        // The first 18 characters of each moved file's name are dropped, so only the original name
        // is compared; the error names are sorted because folder listing order is unspecified.
        assertEquals(List.of("SITES.XLSX"), Stream.of(root.resolve("archive").toFile().list()).map(n -> n.substring(18)).toList());
        assertEquals(List.of("corrupt.xlsx", "quote.csv"), Stream.of(root.resolve("error").toFile().list()).map(n -> n.substring(18)).sorted().toList());
        assertEquals(0, in.toFile().list().length);
        // no file of the run is left open
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            assertEquals(List.of(), fds.map(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString();
                } catch (Exception e) {
                    // A descriptor that closes or cannot be read while listing maps to an empty
                    // string, which the filter then drops.
                    return "";
                }
            }).filter(target -> target.contains(root.toString())).toList());
        }

        Files.writeString(in.resolve("pipe.csv"), "name|amount\nsite H|8\n");
        // The same context is run again with a pipe separator; its counters are overwritten, so
        // NB_OK now refers only to pipe.csv.
        context.put("csvSeparator", "|");
        run(AmountImporter.class, context);
        assertEquals(1L, context.get(Script.JOB_RESULT_NB_OK));
        // The pipe file's output quotes its header and uses the pipe separator, while the earlier
        // semicolon output stays in the folder.
        assertEquals(List.of("\"name\"|\"amount\"", "\"site F\";\"5\"", "\"site H\"|\"8\"", "name;amount"), lines(root.resolve("out")));
    }

    private static List<String> lines(Path dir) throws Exception {
        try (Stream<Path> files = Files.list(dir)) {
            // Lines from all files in the folder are merged and sorted, so the result does not
            // depend on listing order or on which file a line came from.
            return files.flatMap(f -> {
                try {
                    return Files.readAllLines(f).stream();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).sorted().toList();
        }
    }

    @Test
    void paytweakMakesAPaymentLinkWithAVerifiedToken() throws Exception {
        // The local server knows the key pair, and try-with-resources stops it after the checks.
        try (PaytweakServer server = new PaytweakServer("pub-key", "priv-key")) {
            PaytweakUtils paytweak = new PaytweakUtils(server.getEndPoint(), "pub-key", "priv-key");
            // A valid body returns code OK, echoes the order id and gives a link under the
            // server's pay/ path.
            Map<String, String> link = paytweak.createLinkPayment(new StringEntity("order_id=INV-7&amount=49.90"));
            assertEquals("OK", link.get("code"));
            assertEquals("INV-7", link.get("order_id"));
            assertTrue(link.get("url").startsWith(server.getEndPoint() + "pay/"));
            // A body without an amount is refused with KO.
            assertEquals("KO", paytweak.createLinkPayment(new StringEntity("order_id=INV-8")).get("code"));

            // A wrong private key is refused with KO and no link, so the token is checked.
            Map<String, String> badKey = new PaytweakUtils(server.getEndPoint(), "pub-key", "wrong").createLinkPayment(new StringEntity("order_id=INV-9&amount=1"));
            assertEquals("KO", badKey.get("code"));
            assertFalse(badKey.containsKey("url"));
        }
        // Building the client against an unreachable endpoint already fails with
        // BusinessException, so the constructor contacts the server.
        assertThrows(BusinessException.class, () -> new PaytweakUtils("http://127.0.0.1:1/", "pub-key", "priv-key"));
    }
}
