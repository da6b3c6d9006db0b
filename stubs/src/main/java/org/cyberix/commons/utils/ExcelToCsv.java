// Stand-in of the platform's Excel to CSV converter (Apache POI): the first sheet as text cells.
package org.cyberix.commons.utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelToCsv {

    /**
     * Writes the first sheet of an .xls or .xlsx file as outputDir/name.csv (name without its extension), each cell
     * as displayed, joined by the separator; the CSV is ISO-8859-1, as the readers of these files read it.
     */
    public void convertExcelToCSV(String excelPath, String outputDir, String separator) throws IOException, InvalidFormatException {
        File excel = new File(excelPath);
        String name = excel.getName().substring(0, excel.getName().lastIndexOf('.'));
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(excel, null, true);
                PrintWriter out = new PrintWriter(new File(outputDir, name + ".csv"), StandardCharsets.ISO_8859_1)) {
            for (Row row : workbook.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                for (int i = 0; i < row.getLastCellNum(); i++) {
                    Cell cell = row.getCell(i);
                    cells.add(cell == null ? "" : formatter.formatCellValue(cell));
                }
                out.println(String.join(separator, cells));
            }
        }
    }
}
