/*
 * Imports CSV and Excel files from a provider's input directory, handing each row to processRow
 * and sorting the results into output, reject, archive and error directories. execute first
 * resolves the directories and the separator from the context, then walks the input tree and
 * handles each regular file. Excel files become a temporary CSV, each header is checked against
 * csvHeaderPattern, and rows end up in a processed list or a rejected list, each written to its
 * own timestamped CSV. A file that is handled is archived, and one that fails goes to the error
 * directory. The shared report counts OK, warning and KO outcomes and is copied into the job
 * context.
 */
package com.obroto.rfp;

import com.obroto.factu.ReportingDto;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.commons.utils.ExcelToCsv;
import org.cyberix.commons.utils.ParamBean;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.service.crm.impl.ProviderService;
import org.cyberix.service.script.Script;

public abstract class RfpFileProcessingScript extends Script implements IRfpFileProcessingScript  {
	
	protected static final String CSV_EXTENSION = ".csv";
	protected static final String EXCEL_EXTENSION = ".xls";
	protected static final String EXCEL_EXTENSION_2 = ".xlsx";
	protected static final String DEFAULT_CSV_SEPARATOR = ";";
	protected static final String REJECTION_REASON_FIELD = "rejection_reason";
	/**
	 * Timestamps in file names go down to the second, so two files with the same name handled in
	 * the same second map to the same target name.
	 */
	protected static final String PREFIX_FORMAT = "yyyy-MM-dd'_'HHmmss";

	protected transient ParamBean param = ((ParamBeanFactory) getServiceInterface(
			ParamBeanFactory.class.getSimpleName())).getInstance();
	protected transient ProviderService providerService = (ProviderService) getServiceInterface(
			ProviderService.class.getSimpleName());

	/**
	 * Holds counts and messages for one run; initDirectories replaces it at the start of each
	 * execute, so totals start from zero.
	 */
	protected transient ReportingDto report = new ReportingDto();

	/**
	 * inputDir has no trailing separator, while the other directories end with one so that file
	 * names can be appended to them directly.
	 */
	protected transient String inputDir;
	protected transient String archiveDir;
	protected transient String outputDir;
	protected transient String rejectDir;
	protected transient String errorDir;
	protected transient String rootDir;
	protected transient String csvSeparator;
	/**
	 * An empty pattern is found in any first line, so the header check accepts everything unless
	 * this field is set.
	 */
	protected transient String csvHeaderPattern = "";
	
	protected CsvMapper csvMapper = new CsvMapper();
	
	@Override
	public void execute(Map<String, Object> context) throws BusinessException {
		try {
			// Directories and the separator must be resolved before any file is read.
			initDirectories(context);

			processFilesInDirectory();

			updateContextWithJobResults(context);
		} catch (Exception e) {
		    handleExecutionException(context, e);
		}
	}
	
	/**
	 * Writes the report and the KO count so far into the context before rethrowing, so the job
	 * still records partial results; OK and warning counts are not written on this path.
	 */
	private void handleExecutionException(Map<String, Object> context, Exception e) {
		log.error(e.getLocalizedMessage(), e);
		report.rep(e.getLocalizedMessage());
		context.put(Script.JOB_RESULT_REPORT, report.getReportBuilder().toString());
		context.put(Script.JOB_RESULT_NB_KO, report.getNbItemsProcessedWithError());
		throw new BusinessException(e.getLocalizedMessage(), e);
	}

	protected void updateContextWithJobResults(Map<String, Object> context) {
		context.put(Script.JOB_RESULT_NB_WARN, report.getNbItemsProcessedWithWarning());
		context.put(Script.JOB_RESULT_REPORT, report.getReportBuilder().toString());
		context.put(Script.JOB_RESULT_NB_OK, report.getNbItemsCorrectlyProcessed());
		context.put(Script.JOB_RESULT_NB_KO, report.getNbItemsProcessedWithError());
	}
	
	private void processFilesInDirectory() {
		// Files.walk descends into subdirectories, so files in nested folders are processed too,
		// and try-with-resources closes the stream.
		try (Stream<Path> paths = Files.walk(Paths.get(inputDir))) {
            paths.filter(Files::isRegularFile)
                 .forEach(this::processFile);
			
		} catch (IOException e) { throw new BusinessException("Failed to process files", e); }
    }
	
    /**
     * A file is archived only when processing returns normally. A BusinessException moves it to
     * the error directory and adds one KO, while any other runtime exception escapes to execute
     * and ends the run.
     */
    protected void processFile(Path entry) {
    	try {
			validateAndProcessFile(entry);
			moveToArchiveDir(entry);
		} catch (BusinessException e) {
			moveToErrorDir(entry);
			report.ko();
			report.rep(entry.getFileName() + " : " + e.getMessage());
		}
	}

    protected void validateAndProcessFile(Path path) {
		try {
	        // Lower-casing the path makes the extension checks case-insensitive, so DATA.XLSX is
	        // handled as Excel.
	        String fileName = path.toString().toLowerCase();

	        if (fileName.endsWith(EXCEL_EXTENSION) || fileName.endsWith(EXCEL_EXTENSION_2)) {
	            convertAndProcessExcelFile(path);
	        } else if (fileName.endsWith(CSV_EXTENSION)) {
	            processCsvFile(path);
	        } else {
	            throw new BusinessException("Unsupported file format");
	        }
		} catch (IOException e) { throw new BusinessException("Error processing file: " + path, e); }
    }
    
	/**
	 * A file with no first line passes. Otherwise the pattern must be found somewhere in the first
	 * line, not match all of it. This reader uses the default charset, not the ISO-8859-1 used for
	 * the data.
	 */
	protected void validateCsvHeader(String csvFilePath) {
		try (BufferedReader reader = new BufferedReader(new FileReader(csvFilePath))) {
	
			String firstLine = reader.readLine();
			if (firstLine != null) {
				Pattern pattern = Pattern.compile(csvHeaderPattern);
				Matcher matcher = pattern.matcher(firstLine);
				if (!matcher.find()) {
					throw new BusinessException("The first line does not match the expected format.");
				}
			}
		} catch (IOException e) {
			log.error("Error reading file: " + csvFilePath, e);
			throw new BusinessException("Unable to validate header");
	    }
	}

    protected void convertAndProcessExcelFile(Path excelFilePath) {
        // This must name the file that ExcelToCsv writes into inputDir: the Excel file name with its
        // extension, in any case, replaced by ".csv".
        String csvFileName = inputDir + File.separator + excelFilePath.getFileName().toString().replaceAll("(?i)\\.xlsx?$", ".csv");
		try {
	        ExcelToCsv excelToCsv = new ExcelToCsv();
	        // The converted file lands in inputDir, which lacks a trailing separator, hence the
	        // explicit File.separator in csvFileName.
	        excelToCsv.convertExcelToCSV(excelFilePath.toAbsolutePath().toString(), inputDir, csvSeparator);
	        Path csvPath = Paths.get(csvFileName);
	        processCsvFile(csvPath);
		} catch (IOException | InvalidFormatException e) {
			log.error("Error converting Excel to CSV for file: " + excelFilePath, e);
			// processFile moves the file to the error directory and counts it as KO.
			throw new BusinessException("Error converting Excel to CSV for file: " + excelFilePath, e);
		} finally {
			// The temporary CSV is deleted whether processing succeeded or failed, so only the
			// Excel file is then archived or moved to error; a failed delete is only logged.
			try {
				Path csvPath = Paths.get(csvFileName);
				Files.deleteIfExists(csvPath);
			} catch (IOException e) { log.error("Error deleting temporary CSV file: " + csvFileName, e); }
		}
    }
    
    protected void processCsvFile(Path csvFilePath) throws IOException {
	    validateCsvHeader(csvFilePath.toString());

	    List<Map<String, String>> processedLines = new ArrayList<>();
	    List<Map<String, String>> rejectedLines = new ArrayList<>();

	    // Column names come from the file's own header row, and only the first character of
	    // csvSeparator is used as the separator.
	    CsvSchema inputSchema = CsvSchema.builder().build()
	            .withHeader()
	            .withColumnSeparator(csvSeparator.charAt(0));
	    
		// Data is decoded as ISO-8859-1, so every byte maps to a character and decoding never
		// fails on byte values.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(csvFilePath.toFile()), StandardCharsets.ISO_8859_1));
				MappingIterator<Map<String, String>> it = csvMapper.readerFor(Map.class).with(inputSchema).readValues(reader)) {
	        while (it.hasNext()) {
	        	try {
	        		Map<String, String> rowData = it.next();
					try {
						// processRow receives both lists. An exception it throws rejects the row,
						// with the message stored under rejection_reason.
						processRow(rowData, processedLines, rejectedLines);
					} catch (Exception e) {
						rowData.put(REJECTION_REASON_FIELD, e.getMessage());
						rejectedLines.add(rowData);
					}
				} catch (Exception e) {
					// An exception from it.next() means the row could not be read at all, so a
					// reject entry holding only the reason is added.
					log.error("Error processing row in CSV file: " + csvFilePath, e);
					rejectedLines.add(Map.of(REJECTION_REASON_FIELD, e.getMessage()));
				}
	        }
	    } catch (Exception e) {
	    	log.error("Error processing CSV file: " + csvFilePath, e);
	    	throw new BusinessException("Error processing CSV file: " + csvFilePath, e);
	    }

        // Output files are written only for non-empty lists, and only after the whole input has
        // been read.
        if (!processedLines.isEmpty()) writeLinesToFile(processedLines, csvFilePath, "_processed.csv", false);
        if (!rejectedLines.isEmpty()) writeLinesToFile(rejectedLines, csvFilePath, "_rejected.csv", true);
        
	    // For example, 3 processed and 1 rejected gives a warning with "Rows imported 3/4", 0 and
	    // 2 gives a KO, 0 and 0 a warning for no data, and 5 and 0 an OK with 5/5.
	    int nbLines = processedLines.size() + rejectedLines.size();
        // A fully rejected file counts as KO here but throws nothing, so processFile still
        // archives it.
        if (!rejectedLines.isEmpty() && rejectedLines.size() == nbLines) {
        	report.ko();
    		report.rep(csvFilePath.getFileName() + " : All rows rejected");
        } else if (processedLines.size() < nbLines) {
        	report.warn();
        	report.rep(csvFilePath.getFileName() + " : Rows imported " + processedLines.size() + "/" + nbLines);
        } else if (rejectedLines.isEmpty() && processedLines.isEmpty()) {
        	report.warn();
        	report.rep(csvFilePath.getFileName() + " : No data found in the file");
    	} else {
    		report.ok();
    		report.rep(csvFilePath.getFileName() + " : Rows imported " + processedLines.size() + "/" + nbLines);
    	}
	}

    protected void writeLinesToFile(List<Map<String, String>> lines, Path originalFilePath, String suffix, boolean isRejected) throws IOException {
    	String today = LocalDateTime.now().format(DateTimeFormatter.ofPattern(PREFIX_FORMAT));
        // From orders.csv this gives <timestamp>_orders_processed.csv for processed rows or
        // <timestamp>_orders_rejected.csv for rejected ones.
        String newFileName = today + "_" + originalFilePath.getFileName().toString().replace(".csv", suffix);
        String basePath = isRejected ? rejectDir : outputDir;
        // basePath already ends with a separator, added by initDirectories.
        Path newFilePath = Paths.get(basePath + newFileName);

        // The header is read again from the original file so output columns keep its order, and
        // the rejected file gets an extra rejection_reason column.
        CsvSchema schema = buildOutputSchema(originalFilePath, isRejected);
        try (SequenceWriter writer = csvMapper.writer(schema).writeValues(newFilePath.toFile())) { writer.writeAll(lines); }
    }

    /**
     * The output columns come from the input header split on the separator, taken literally, so a
     * separator such as "|" splits as written.
     */
    protected CsvSchema buildOutputSchema(Path path, boolean includeRejectionReason) throws IOException {
	    String headerLine;
	    // Only the first line is read, with the same ISO-8859-1 decoding as the data; an empty
	    // file gives an empty header and the IOException below.
	    try (Stream<String> lines = Files.lines(path, StandardCharsets.ISO_8859_1)) { headerLine = lines.findFirst().orElse(""); }
	    if (!headerLine.isEmpty()) {
	    	CsvSchema.Builder schemaBuilder = CsvSchema.builder();
			for (String header : headerLine.split(Pattern.quote(csvSeparator))) {
				// Names are trimmed, so a header " id ; name " gives the columns id and name.
				schemaBuilder.addColumn(header.trim());
			}

			if (includeRejectionReason) schemaBuilder.addColumn(REJECTION_REASON_FIELD);

			return schemaBuilder.build().withHeader().withColumnSeparator(csvSeparator.charAt(0));
	    }
	    throw new IOException("No headers found in the file: " + path);
	}
    
	/**
	 * The moved file keeps its name behind a timestamp prefix and replaces any existing file of
	 * that name. A failed move is only logged, leaving the file where it was.
	 */
	protected void moveToDirectory(Path path, String destinationDir) {
		try {
			String today = LocalDateTime.now().format(DateTimeFormatter.ofPattern(PREFIX_FORMAT));

			Files.move(path, Paths.get(destinationDir + today + "_" + path.getFileName()), StandardCopyOption.REPLACE_EXISTING);
			log.info("Moved to {} directory: {}", destinationDir, path);
		} catch (IOException e) { log.error("Failed to move file to {} directory: {}", destinationDir, path, e); }
	}

	protected void moveToErrorDir(Path path) { moveToDirectory(path, errorDir); }
	protected void moveToArchiveDir(Path path) {moveToDirectory(path, archiveDir); }

	protected String getProviderDir() {
		// The directory is the chroot of the current provider's code, created along with any
		// missing parents.
		String providerDir = ParamBean.getInstance().getChrootDir(providerService.getProvider().getCode());
		File f = new File(providerDir);
		if (!f.exists()) { f.mkdirs(); }

		return providerDir;
	}

    protected void initDirectories(Map<String, Object> context) {
    	report = new ReportingDto();
		this.rootDir = getProviderDir();
    	// Each directory is the provider root joined with a name taken from the context; output,
    	// archive, reject and error also get a trailing separator.
    	this.inputDir = this.rootDir + File.separator + context.get("inputDir");
        this.outputDir = this.rootDir + File.separator + context.get("outputDir") + File.separator;
        this.archiveDir = this.rootDir + File.separator + context.get("archiveDir") + File.separator;
        this.rejectDir = this.rootDir + File.separator + context.get("rejectDir") + File.separator;
        this.errorDir = this.rootDir + File.separator + context.get("errorDir") + File.separator;
        
        // Falls back to ";" when the context has no csvSeparator entry.
        this.csvSeparator = Optional.ofNullable(context.get("csvSeparator")).orElse(DEFAULT_CSV_SEPARATOR).toString();

        createDirectories(inputDir, outputDir, rejectDir, archiveDir, errorDir);
    }

    /**
     * Creation failures are only logged, so a missing directory shows up only when a later step
     * uses it.
     */
    protected void createDirectories(String... dirs) {
        for (String dir : dirs) {
			try {
				Path path = Paths.get(dir);
				if (!Files.exists(path)) Files.createDirectories(path);
			} catch (IOException e) { log.error("Error creating directory: " + dir, e); }
        }
    }
}
