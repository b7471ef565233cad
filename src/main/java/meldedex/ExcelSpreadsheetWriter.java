/*
 * Builds an .xlsx workbook in memory through a cursor made of the current sheet, current row and
 * next row and column indexes. Callers must call addSheet before addRow, and addRow before any
 * setNextCell, because each step creates its object on the one before. writeAll drives this cursor
 * for a list of string rows: the first row becomes a bold, centred header and later rows become
 * numeric or text cells. Cell styles are cached by look and shared across cells. Nothing reaches
 * disk until saveAs writes the whole workbook.
 */
package meldedex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/*******************************************************************************
 * Utility class for writing results to an Excel spreadsheet.
 */
public class ExcelSpreadsheetWriter {

	private Workbook wb;
	/**
	 * Column that the next setNextCell fills; addSheet and addRow reset it to 0.
	 */
	private int nextCol = 0;
	private int nextRow = 0;
	private Sheet currentSheet;
	private Row currentRow;
	private Font boldFont;
	private Map<String, CellStyle> cellStyles = new HashMap<String, CellStyle>(); // one style for each look, as a workbook holds a limited number

	public ExcelSpreadsheetWriter() {
		wb = new XSSFWorkbook();
	}

	public void addSheet(String sheetName) {
		currentSheet = wb.createSheet(sheetName);
		nextRow = 0;
		nextCol = 0;
	}

	public void addRow() {
		// Rows are numbered from 0 in the order addRow is called, so each call starts a new row
		// below the previous one.
		currentRow = currentSheet.createRow(nextRow++);
		nextCol = 0;
	}

	public Cell setNextCell(String cellValue) {
		Cell c = currentRow.createCell(nextCol++);
		c.setCellValue(cellValue);
		return c;
	}

	public Cell setNextCell(Integer cellValue) {
		Cell c = currentRow.createCell(nextCol++);
		c.setCellValue(cellValue);
		return c;
	}

	public Cell setNextCell(Double cellValue) {
		Cell c = currentRow.createCell(nextCol++);
		c.setCellValue(cellValue);
		return c;
	}

	public CellStyle configureCellStyle(Cell c, short alignment, short borderStyle, boolean useBoldFont) {
		// The key joins alignment, border and bold flag, so every header cell produces the same
		// key and reuses one style object.
		String key = alignment + " " + borderStyle + " " + useBoldFont;
		CellStyle style = cellStyles.get(key);
		if (style != null) {
			c.setCellStyle(style);
			return style;
		}
		style = wb.createCellStyle();
		cellStyles.put(key, style);
		// A negative alignment or border leaves that property at the workbook's default.
		if (alignment >= 0)
			style.setAlignment(alignment);
		if (borderStyle >= 0) {
			style.setBorderBottom(borderStyle);
			style.setBorderLeft(borderStyle);
			style.setBorderRight(borderStyle);
			style.setBorderTop(borderStyle);
		}
		if (useBoldFont) {
			// One bold font is created on first use and shared by every bold style.
			if (boldFont == null) {
				boldFont = wb.createFont();
				boldFont.setBoldweight(Font.BOLDWEIGHT_BOLD);
			}
			style.setFont(boldFont);
		}
		c.setCellStyle(style);
		return style;
	}

	public void autoSizeColumns() {
		// eliminate whitespace spreading on the output columns
		int nCols = nextCol;
		// Finds the widest row. getLastCellNum is one past the last column index, so it can serve
		// directly as the loop bound.
		for (Row row : currentSheet)
			nCols = Math.max(nCols, row.getLastCellNum());
		for (int i = 0; i < nCols; i++) {
			currentSheet.autoSizeColumn(i);
		}
	}

	public void saveAs(String filename) throws IOException {
		try (FileOutputStream out = new FileOutputStream(filename)) {
			wb.write(out);
		}
	}

	public void saveAs(File file) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			wb.write(out);
		}
	}

	public void writeAll(String sheetName, List<String[]> data) {
		addSheet(sheetName);
		// Remove header line
		List<String[]> lines = new ArrayList<String[]>(data);
		// Copies first so the caller's list is unchanged. An empty list makes remove(0) throw.
		String[] header = lines.remove(0);
		// Output header row
		addRow();
		for (int col = 0; col < header.length; col++) {
			String val = header[col] == null ? "" : header[col];
			Cell c = null;
			Double dblVal = null;
			try {
				// Header text that parses as a number, such as "42", is stored as a numeric cell.
				dblVal = Double.parseDouble(val);
			} catch (Exception e) {
			}
			if (dblVal != null)
				c = setNextCell(dblVal);
			else
				c = setNextCell(val);
			CellStyle style = configureCellStyle(c, CellStyle.ALIGN_CENTER, CellStyle.BORDER_MEDIUM, true);
			if (val.contains("\n")) {
				// Generated keys start with a number, so this name cannot clash with them.
				style = cellStyles.get("wrapped header");
				if (style == null) {
					style = wb.createCellStyle(); // a wrapping copy; the shared header style stays as it is
					style.cloneStyleFrom(c.getCellStyle());
					style.setWrapText(true);
					cellStyles.put("wrapped header", style);
				}
				// Doubles the row height so a two-line header is visible.
				currentRow.setHeightInPoints(2 * currentSheet.getDefaultRowHeightInPoints());
				c.setCellStyle(style);
			}
		}
		// Output remaining lines
		for (String[] line : lines) {
			addRow();
			for (int col = 0; col < line.length; col++) {
				String val = line[col] == null ? "" : line[col];
				// Accounting-style negatives: "(12.5)" becomes -12.5. If the inner text does not
				// parse, the value falls through and is handled as ordinary text.
				if (val.startsWith("(") && val.endsWith(")")) {
					try {
						// Handle this as a negative Double
						Cell c = setNextCell(-1 * Double.parseDouble(val.substring(1, val.length() - 1)));
						configureCellStyle(c, CellStyle.ALIGN_CENTER, CellStyle.BORDER_THIN, false);
						continue;
					} catch (NumberFormatException nfe) {
					}
				}
				Double dblVal = null;
				try {
					dblVal = Double.parseDouble(val);
				} catch (Exception e) {
				}
				if (dblVal != null) {
					Cell c = setNextCell(dblVal);
					configureCellStyle(c, CellStyle.ALIGN_CENTER, CellStyle.BORDER_THIN, false);
				} else {
					Cell c = setNextCell(line[col]);
					// Text is left-aligned and numbers are centred.
					configureCellStyle(c, CellStyle.ALIGN_LEFT, CellStyle.BORDER_THIN, false);
				}
			}
		}
		// Runs after every row is written, so widths fit all content.
		autoSizeColumns();
	}

	static void writeAll(File file, String sheetName, List<String[]> lines, boolean launchExcel) throws IOException {
		// Write results to spreadsheet
		ExcelSpreadsheetWriter xlWriter = new ExcelSpreadsheetWriter();
		xlWriter.writeAll(sheetName, lines);
		xlWriter.saveAs(file);

		if (launchExcel) {
			// Launch the resulting spreadsheet if possible.
			try {
				// The Windows start command treats the empty quoted argument as the window title,
				// so the file path is what gets opened. Any failure is ignored, so launching does
				// nothing on other systems.
				String[] commands = { "cmd", "/c", "start", "\"\"", file.getCanonicalPath() };
				Runtime.getRuntime().exec(commands);
			} catch (Exception e) {
			}
		}
	}
}
