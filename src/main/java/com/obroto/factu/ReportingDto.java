package com.obroto.factu;

/**
 * Counters and report text of one processing run: items OK, with a warning and with an error.
 */
public class ReportingDto {

	private final StringBuilder reportBuilder = new StringBuilder();
	private long nbItemsCorrectlyProcessed;
	private long nbItemsProcessedWithWarning;
	private long nbItemsProcessedWithError;

	/** Adds a line to the report. */
	public void rep(String line) {
		// A newline goes only between lines: rep("a") then rep("b") gives "a\nb", with none
		// leading or trailing.
		if (reportBuilder.length() > 0) {
			reportBuilder.append('\n');
		}
		reportBuilder.append(line);
	}

	public void ok() {
		nbItemsCorrectlyProcessed++;
	}

	public void warn() {
		nbItemsProcessedWithWarning++;
	}

	public void ko() {
		nbItemsProcessedWithError++;
	}

	/**
	 * Returns the live builder, so anything appended to it becomes part of the report.
	 */
	public StringBuilder getReportBuilder() {
		return reportBuilder;
	}

	public long getNbItemsCorrectlyProcessed() {
		return nbItemsCorrectlyProcessed;
	}

	public long getNbItemsProcessedWithWarning() {
		return nbItemsProcessedWithWarning;
	}

	public long getNbItemsProcessedWithError() {
		return nbItemsProcessedWithError;
	}
}
