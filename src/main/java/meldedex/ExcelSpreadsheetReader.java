package meldedex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/*******************************************************************************
 * Utility class for reading content of an Excel spreadsheet. The spreadsheet is
 * read-in as a linkedhashmap of sheetName -> list_of_rows, where each row is
 * represented as a String array of cell values.
 */
public class ExcelSpreadsheetReader {

	/**
	 * Return a list of all rows + cells from the spreadsheet's sheets formatted
	 * as a hashmap of sheetName -> rows, where each row is a String array of
	 * cell string values.
	 */
	public static LinkedHashMap<String, List<String[]>> readAll(File file) throws IOException {
		InputStream inStream = null;
		try {
			LinkedHashMap<String, List<String[]>> allData = new LinkedHashMap<String, List<String[]>>();
			inStream = new FileInputStream(file);
			XSSFWorkbook wb = new XSSFWorkbook(inStream);
			for (int i = 0; i < wb.getNumberOfSheets(); i++) {
				String sName = wb.getSheetName(i);
				allData.put(sName, readSheet(wb, i));
			}
			return allData;
		} finally {
			if (inStream != null)
				inStream.close();
		}
	}

	/**
	 * Return a list of all rows + cells from a sheet in an excel spreadsheet as
	 * a list of String arrays.
	 */
	public static List<String[]> readAll(File file, int sheetIndex) throws IOException {
		InputStream inStream = null;
		try {
			inStream = new FileInputStream(file);
			XSSFWorkbook wb = new XSSFWorkbook(inStream);
			return readSheet(wb, sheetIndex);
		} finally {
			if (inStream != null)
				inStream.close();
		}
	}

	private static List<String[]> readSheet(XSSFWorkbook wb, int sheetIndex) {
		XSSFFormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
		Sheet sheet1 = wb.getSheetAt(sheetIndex);
		// Iterate through each row in spreadsheet.
		List<String[]> data = new ArrayList<String[]>();

		for (Row row : sheet1) {
			List<String> line = new ArrayList<String>();
			// Iterate through each cell in row.
			for (Cell cell : row) {
				// An empty cell is not stored: keep each value at its cell's column.
				while (line.size() < cell.getColumnIndex())
					line.add("");
				// Formula cells are replaced by their evaluated value before the type is checked.
				// XSSFRichTextString vs. double
				switch (evaluator.evaluateInCell(cell).getCellType()) {
				case Cell.CELL_TYPE_NUMERIC:
					// This could be a date value. Converts date to format mm.dd.yyyy
					if (DateUtil.isCellDateFormatted(cell)) {
						Date date = cell.getDateCellValue();
						line.add(new SimpleDateFormat("MM.dd.yyyy").format(date));
					} else {
						double val = cell.getNumericCellValue();
						int intVal = (int) val;
						if (intVal == val)
							line.add(String.valueOf(intVal));
						else
							line.add(String.valueOf(val));
					}
					break;
				case Cell.CELL_TYPE_STRING:
					line.add(cell.getRichStringCellValue().getString());
					break;
				default: // All other cell types yield an empty string
					line.add("");
				}
			}
			// Write the contents of the line array into a new string array.
			String[] lineArray = new String[line.size()];
			line.toArray(lineArray);
			data.add(lineArray);
		}
		return data;
	}
}
