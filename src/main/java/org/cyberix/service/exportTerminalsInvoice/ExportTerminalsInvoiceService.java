/*
 * Turns a list of terminal DTOs into semicolon-separated CSV text held in memory, with the header
 * row first and then one seven-column row per terminal. generateCsvFile builds the rows and
 * saveDataToFile serializes them with OpenCSV, returning a String rather than writing to disk.
 */
package org.cyberix.service.exportTerminalsInvoice;

import com.opencsv.CSVWriter;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.Stateless;

import org.cyberix.dto.invoiceterm.TerminalResponseDTO;
import org.cyberix.model.Terminal;
import org.cyberix.service.base.PersistenceService;

@Stateless
public class ExportTerminalsInvoiceService  extends PersistenceService<Terminal> {

    private static final Logger logger = Logger.getLogger(ExportTerminalsInvoiceService.class.getName());

    public String generateCsvFile(List<TerminalResponseDTO> terminalsList, String[] csvHeader){

        List<String[]> list = new ArrayList<String[]>();
        list.add(csvHeader);

        for(TerminalResponseDTO terminal : terminalsList){

            // Column order must match csvHeader. String.valueOf turns a null last-connection date
            // into the text "null".
            String[] terminalsInvoiceString = {
                    terminal.getNomClient(),
                    terminal.getClientCode(),
                    terminal.getSubscriptionCode(),
                    terminal.getProduit(),
                    terminal.getSerialNumber(),
                    terminal.getPremierMoisActivation(),
                    String.valueOf(terminal.getDateDerniereConnexion())
            };

            list.add(terminalsInvoiceString);
        }

       return saveDataToFile(list);
    }

    private String saveDataToFile (List<String[]> listData)
    {

        // Stays null if serialization throws, so callers get null rather than an exception.
        String csvData = null;
        try {
            StringWriter writer = new StringWriter();
            // Semicolon separator, double quote as both quote and escape character (embedded
            // quotes are doubled), and "\n" line endings.
            CSVWriter csvWriter = new CSVWriter(writer, ';', '"', '"', "\n");
            csvWriter.writeAll(listData);
            // Closing flushes buffered output into the StringWriter, so toString must come after
            // it.
            csvWriter.close();
            csvData = writer.toString();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to create file based on Invoice's terminals");e.printStackTrace();
        }
        return csvData;
    }
}
