package com.obroto.rfp;

import java.util.List;
import java.util.Map;

/**
 * A file-processing script: what it does with each row of the file.
 */
public interface IRfpFileProcessingScript {

	/**
	 * Handles one row: adds it to the processed lines, or throws so that it is rejected with the
	 * exception message as reason.
	 */
	void processRow(Map<String, String> rowData, List<Map<String, String>> processedLines, List<Map<String, String>> rejectedLines) throws Exception;
}
