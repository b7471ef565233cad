package meldedex;

import java.io.Writer;
import java.util.List;

/**
 * opencsv's CSV writer, which also writes lines given as String arrays or String lists.
 */
public class CSVWriter extends com.opencsv.CSVWriter {

	public CSVWriter(Writer writer) {
		super(writer);
	}

	public CSVWriter(Writer writer, char separator) {
		super(writer, separator);
	}

	/**
	 * Writes one CSV line for each element, a String[] or a List of Strings.
	 */
	@SuppressWarnings("unchecked")
	public void writeLines(List<Object> lines) {
		for (Object line : lines) {
			if (line instanceof String[]) {
				writeNext((String[]) line);
			} else {
				writeNext(((List<String>) line).toArray(new String[0]));
			}
		}
	}
}
