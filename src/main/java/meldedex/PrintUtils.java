package meldedex;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JOptionPane;

/**
 * Contains methods for printing various MeldeDex data tables (pilots, scores,
 * flight matrix, start list, score cards, etc.)
 */
public class PrintUtils {
	private static Font fontPlain12pt = new Font(Font.SERIF, Font.PLAIN, 12);
	private static Font fontBold12pt = new Font(Font.SERIF, Font.BOLD, 12);
	/**
	 * Starts as plain bold; the static block replaces it with an underlined copy.
	 */
	private static Font fontUnderlinedBold12pt = new Font(Font.SERIF, Font.BOLD, 12);
	private static Font fontPlain10pt = new Font(Font.SERIF, Font.PLAIN, 10);
	private static Font fontBold10pt = new Font(Font.SERIF, Font.BOLD, 10);
	private static Font fontPlain8pt = new Font(Font.SERIF, Font.PLAIN, 8);
	private static Font fontBold8pt = new Font(Font.SERIF, Font.BOLD, 8);
	private static Font fontBold6pt = new Font(Font.SERIF, Font.BOLD, 6);
	private static Color transparentGrey = new Color(255, 255, 255, 100);
	/**
	 * Static so the job and page setup carry over from one print to the next.
	 */
	private static PrinterJob printerJob;
	private static PageFormat format;

	static {
		// underlined bold font used for the pilot name on score cards
		Map<TextAttribute, Object> map = new Hashtable<TextAttribute, Object>();
		map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL);
		// deriveFont returns a new Font, so the field must be reassigned.
		fontUnderlinedBold12pt = fontUnderlinedBold12pt.deriveFont(map);
	}

	/**
	 * Shows the page setup and print dialogs and prints the pages of the given
	 * printable.
	 * 
	 * @param printer
	 *            an implementation of the Printable interface.
	 */
	private static void printData(final Printable printer) {
		// ask before printing a competition without pilots
		if (MeldeDex.editor().getCompetition().getCompetitorCount() == 0) {
			// Printing goes on only on Yes; closing the dialog also stops it.
			final int reply = JOptionPane.showConfirmDialog(MeldeDex.editor(),
					"You have no pilots in your competition. Do you still want to continue printing?",
					"No competition pilots", JOptionPane.YES_NO_OPTION);
			if (reply != JOptionPane.YES_OPTION) {
				return;
			}
		}
		// The job and page format live in static fields and are reused by every print.
		if (printerJob == null) {
			printerJob = PrinterJob.getPrinterJob();
		}
		if (format == null) {
			// defaultPage fills a fresh PageFormat with the printer's default. This runs once, so
			// later prints start from the user's last page setup.
			format = printerJob.defaultPage(new PageFormat());
		}
		try {
			// A failure here ends the print with a message. The returned service is not used.
			printerJob.getPrintService();
		} catch (final Exception e) {
			JOptionPane
					.showMessageDialog(
							MeldeDex.editor(),
							"Unable to get Print Service. Verify that Print Service is running on your computer.",
							"Printing Error", JOptionPane.ERROR_MESSAGE);
			return; // no print service running or not working
		}
		final PageFormat pf = printerJob.pageDialog(format);
		// When the user cancels, pageDialog returns the very object it was given. That is why this
		// is an identity test and not equals.
		if (pf == format) {
			return; // Canceled
		}
		// Kept so the next print starts from this page setup.
		format = pf;
		// Wrapping the printable in a Pageable gives the job its page count before printing
		// starts.
		final Pageable pages = new Pageable() {
			@Override
			public int getNumberOfPages() {
				// count the pages by rendering without a graphics context
				// until there is no such page (at most 999 pages)
				int nPages = 0;
				while (true) {
					try {
						// Every printable here draws only when the Graphics is non-null, so
						// calling it with null just walks the layout and reports whether the page
						// exists. The limit of 999 ends the count even if a printable never
						// answers NO_SUCH_PAGE.
						if (nPages >= 999 || printer.print(null, pf, nPages) == Printable.NO_SUCH_PAGE) {
							break;
						}
					} catch (final PrinterException e) {
					}
					// A page whose layout threw a PrinterException is still counted.
					nPages++;
				}
				return nPages;
			}

			@Override
			public PageFormat getPageFormat(final int pageIndex) throws IndexOutOfBoundsException {
				// Every page uses the format chosen in the page dialog.
				return pf;
			}

			@Override
			public Printable getPrintable(final int pageIndex) throws IndexOutOfBoundsException {
				// The same printable serves every index and picks its content from the page index.
				return printer;
			}
		};
		printerJob.setPageable(pages);
		// a new attribute set for each print: the job keeps no page range of an earlier print
		final PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
		// Returns false when the user cancels. The user's choices, such as the page range and
		// copies, go into attributes, which the print call then applies.
		final boolean doPrint = printerJob.printDialog(attributes);
		if (doPrint) {
			try {
				// The print methods here are synchronized on their instance. Holding the same
				// monitor keeps other threads out of the printable for the whole job.
				synchronized (printer) {
					printerJob.print(attributes);
				}
			} catch (final Exception e) {
				// A failed job is reported; either way the method returns normally.
				JOptionPane.showMessageDialog(MeldeDex.editor(), "Failed to print data:\n\n" + e.getLocalizedMessage(),
						"Print error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Print the list of pilots in the competition. This is similar to the list
	 * of pilots displayed in the pilots pane. Column widths are widened as
	 * needed to fit the column headers.
	 */
	public static void printPilotList(final ArrayList<Integer> printRegistrationColumns, final int nRows) {
		/**
		 * Draws a table on a printable surface.
		 */
		class TablePrintable implements Printable {
			@Override
			public synchronized int print(final Graphics g, final PageFormat pf, final int page) throws PrinterException {
				try {
					final Graphics2D g2d = (Graphics2D) g;
					final int height = (int) pf.getImageableHeight();
					final int width = (int) pf.getImageableWidth();
					// The counting pass passes a null Graphics; everything that draws checks for
					// it.
					if (g != null) {
						g2d.translate(pf.getImageableX(), pf.getImageableY());
					}
					final float fontSize = fontPlain10pt.getSize2D();
					final float charWidth = fontSize * 0.5f;
					// printRegistrationColumns holds registration table model column indexes in
					// print order; nRows model rows are printed.
					final int colCount = printRegistrationColumns.size();
					// 10 * 1.1 gives 11-point rows, so the first baseline y0 lies 21 points down.
					final int rowHeight = (int) (fontSize * 1.1f);
					final float topMargin = 10f;
					final float bottomMargin = 10f;
					final float y0 = topMargin + rowHeight;
					final float leftMargin = 20f;
					final float rightMargin = 20f;
					final float x0 = leftMargin;
					float x, y = y0;
					final int[] columnWidth = new int[colCount];
					int colIx, colIndex;
					boolean header;
					int rowIx;
					Object val;
					String s;
					// take the col widths from the pilots table, widened to fit
					// single-line column headers
					boolean doubleLineHeader = false;
					for (int i = 0; i < colCount; i++) {
						colIndex = printRegistrationColumns.get(i);
						columnWidth[i] = MeldeDex.editor().getRegistrationPane().getTable().getColumnModel().getColumn(colIndex)
								.getPreferredWidth();
						s = MeldeDex.editor().getRegistrationPane().getTableModel().getColumnName(colIndex);
						// check if we have a wrapped column name
						if (s.contains("\n")) {
							doubleLineHeader = true;
						} else if (s.length() > columnWidth[i] / (1.2 * charWidth)) // wide column header?
						{
							columnWidth[i] = (int) (s.length() * 1.2 * charWidth + 3);
						}
					}
					// Now we work row by row
					rowIx = 0;
					int pageRow = 0, pageCol = 0, pageCount = 0;
					int row0 = 0; // keep track of first row on this page
					// compute how many pages we need to print a row (to the
					// width of the paper page)
					int totalTableWidth = 0;
					for (int i = 0; i < colCount; i++) {
						totalTableWidth += columnWidth[i];
					}
					// The division is done in float before the ceiling. For example, 900 points of
					// columns on a 572-point imageable width leave 532 usable points; 900 / 532 =
					// 1.69, so 2 pages across.
					final int pagesPerRow = (int) Math.ceil(totalTableWidth / (width - leftMargin - rightMargin));
					header = true;
					// print competition name as text at top of first page
					if ((MeldeDex.editor().getCompetition().getCompetitionName() != null)
							&& (MeldeDex.editor().getCompetition().getCompetitionName().length() > 0)) {
						// Only page 0 draws the title, but every pass moves y, since each pass
						// lays out from the top of page 0.
						if ((page == 0) && (g != null)) {
							g.setFont(fontBold10pt);
							g.drawString(MeldeDex.editor().getCompetition().getCompetitionName(), (int) x0, (int) y);
						}
						y += rowHeight + 5;
					}
					// y1 is the top of the vertical column separators, one row above the current
					// baseline.
					float y1 = y - rowHeight;
					while (rowIx < nRows) // until all rows are done...
					{
						// check if we're at the end of the page-Y
						if (y >= height - bottomMargin) // beyond printable
														// height?
						{
							y = y0;
							y1 = y - rowHeight;
							pageRow++; // go to next page row
							// a new page starts again with the column headers
							header = true;
							// The every-third-row gap counts again from the first row of each
							// page.
							row0 = rowIx;
						}

						// now work across columns
						pageCol = 0;
						// Every row starts again in page column 0, so a row too wide for the paper
						// spreads over the pages to its right in the same page row.
						x = x0;
						colIx = 0;
						while (colIx < colCount) {
							final float colWidth = columnWidth[colIx];
							// beyond printable width? start over at the left
							// x0 on the next page column
							if (x + colWidth > width - rightMargin) {
								// A column that does not fit starts the next page to the right, at
								// the left margin.
								x = x0;
								pageCol++;
							}
							pageCount = pageRow * pagesPerRow + pageCol;
							if ((pageCount == page) && (g != null)) // reached
																	// this page?
							{
								colIndex = printRegistrationColumns.get(colIx);
								if (header) {
									g.setFont(fontBold10pt);
									s = MeldeDex.editor().getRegistrationPane().getTableModel().getColumnName(colIndex);
									if (doubleLineHeader) {
										if (s.contains("\n")) {
											doubleLineHeader = true;
											// Only the first two lines of a wrapped header are
											// printed.
											final String s1 = s.split("\n")[0];
											final String s2 = s.split("\n")[1];
											g.drawString(s1, (int) x, (int) y);
											g.drawString(s2, (int) x, (int) (y + rowHeight));
										} else {
											// In a two-line header, a one-line name sits on the
											// lower line.
											g.drawString(s, (int) x, (int) y + rowHeight);
										}
										// draw a line segment along the bottom
										// of the header row
										g.drawLine((int) x, (int) y + 3 + rowHeight, (int) (x + colWidth),
												(int) y + 3 + rowHeight);
									} else {
										g.drawString(s, (int) x, (int) y);
										g.drawLine((int) x, (int) y + 3, (int) (x + colWidth), (int) y + 3);
									}
								} else {
									g.setFont(fontPlain10pt);
									val = MeldeDex.editor().getRegistrationPane().getTableModel().getValueAt(rowIx,
											colIndex);
									s = (val != null) ? val.toString() : "";
									// colWidth / charWidth is the character capacity. A 60-point
									// column holds 12 characters, and a longer value is cut to 11
									// characters plus "...".
									if (s.length() > colWidth / charWidth) {
										s = s.substring(0, (int) ((colWidth / charWidth) - 0.5)) + "...";
									}
									g.drawString(s, (int) x, (int) y);
									g.drawLine((int) x, (int) y + 3, (int) (x + colWidth), (int) y + 3);
								}

								// vertical line between columns
								if (x > x0) {
									// Separators sit 4 points left of every column but the first
									// on a page. During the header they reach down past the second
									// header line.
									if (header && doubleLineHeader) {
										g.drawLine((int) (x - 4), (int) y1, (int) (x - 4), (int) y + 2 + rowHeight);
									} else {
										g.drawLine((int) (x - 4), (int) y1, (int) (x - 4), (int) y + 2);
									}
								}
							}
							x += colWidth; // to next column
							colIx++;
						} // of loop through columns
						if (header) {
							header = false;
							y += 2; // extra space between col headers and data
							// The header pass uses up no data row. This decrement and the
							// increment at the end of the pass leave rowIx unchanged, so the first
							// data row is drawn on the next pass.
							rowIx--; // header used this pass, redo the row
							if (doubleLineHeader) {
								y += rowHeight;
							} // extra space for second line in column header
						} else if ((rowIx + 1 - row0) >= 3 && (rowIx + 1 - row0) % 3 == 0) {
							y += 2; // extra space after every third row
						}
						y1 = y;
						y += rowHeight;// to next row in the data
						rowIx++;
					} // of loop through rows
					// Pages up to the last page row exist. With 3 page rows of 2 pages, indexes 0
					// to 5 exist and page 6 ends the count.
					if (page + 1 > (pageRow + 1) * pagesPerRow) {
						return NO_SUCH_PAGE;
					}
					return PAGE_EXISTS;
				} catch (final Exception e) {
					// Errors are shown in a dialog and end the page sequence. In the counting pass
					// this stops the count at the failing page.
					JOptionPane.showMessageDialog(MeldeDex.editor(), e.getMessage() + "\n\n" + MeldeDex.stackTraceToString(e),
							"Printing error", JOptionPane.ERROR_MESSAGE);
					return NO_SUCH_PAGE;
				}
			}
		}
		printData(new TablePrintable());
	}

	/**
	 * <P>
	 * Prints the list of tasks from the tasks pane.
	 * </P>
	 */
	public static void printTaskList() {
		// 3 columns with fixed widths of 40, 130 and 300 points

		class TaskListPrintable implements Printable {
			@Override
			public synchronized int print(final Graphics g, final PageFormat pf, final int page) throws PrinterException {
				try {
					final Graphics2D g2d = (Graphics2D) g;
					final int height = (int) pf.getImageableHeight();
					if (g != null) {
						g2d.translate(pf.getImageableX(), pf.getImageableY());
					}

					final float fontSize = fontPlain10pt.getSize2D();
					final int rowHeight = (int) (fontSize * 1.1f);
					final float topMargin = 10f;
					final float bottomMargin = 10f;
					final float y0 = topMargin + rowHeight;
					final float leftMargin = 10f;
					final float x0 = leftMargin;
					float x, y = y0;
					float y1;
					final int colCount = 3;
					int colIx;
					int pageCount = 0;
					boolean header;
					String s; // column value
					int rowIx;
					int row0; // beginning row on current page

					// With the 10-point left margin, the three columns span 10 + 40 + 130 + 300 =
					// 480 points.
					final int[] columnWidth = new int[] { 40, 130, 300 };

					rowIx = 0;

					// Each call replays the pages from the first, one pass per page, until it
					// reaches the requested page. Only that pass draws.
					while (true) {
						// print competition name as text at top of first page
						if (((pageCount == 0) && (MeldeDex.editor().getCompetition().getCompetitionName() != null))
								&& (MeldeDex.editor().getCompetition().getCompetitionName().length() > 0)) {
							{
								if ((page == 0) && (g != null)) {
									g.setFont(fontBold10pt);
									s = MeldeDex.editor().getCompetition().getCompetitionName();
									g.drawString(s, (int) x0, (int) y);
								}
							}
							// Only the first page reserves room for the title.
							y += rowHeight + 5;
						}

						y1 = y - rowHeight;
						if (g != null) {
							g.setFont(fontBold10pt);
						}
						// each page starts with the column headers
						header = true;
						row0 = rowIx;
						while (rowIx < MeldeDex.editor().getTasksPane().getTableModel().getRowCount()) { // until all rows are done...
							if (y >= height - bottomMargin) // beyond printable
															// height?
							{
								// The row that did not fit stays in rowIx and starts the next
								// pass, right after that page's headers.
								y = y0;
								break;
							}
							x = x0;
							if ((pageCount == page)) // reached this page?
							{
								colIx = 0;
								// now work across columns
								while (colIx < colCount) {
									final float colWidth = columnWidth[colIx];

									if (header) {
										s = MeldeDex.editor().getTasksPane().getTableModel()
												.getColumnName(colIx);
										if (g != null) {
											g.drawString(s, (int) x, (int) y);
										}
									} else {
										// Task table cells must be Strings; anything else ends the
										// print through the catch below.
										s = (String) MeldeDex.editor().getTasksPane().getTableModel()
												.getValueAt(rowIx, colIx);
										if (g != null) {
											g.drawString(s, (int) x, (int) y);
										}
									}
									x += colWidth;
									colIx++;
								} // of loop through columns
							}
							if (header) {
								header = false;
								if (g != null) {
									g.setFont(fontPlain10pt);
								}
								rowIx--; // header used this pass, redo the row
							}
							if (pageCount == page) {
								if (g != null) {
									// x has moved past the last column here, so the rule spans the
									// full printed width.
									g.drawLine((int) x0, (int) y + 3, (int) x, (int) y + 3);
								}
							}
							y += 2;
							// vertical lines between the columns
							if (pageCount == page) {
								if (g != null) {
									// Starting 4 points left of x0 puts each separator 4 points
									// left of the next column's text. Only the two inner
									// separators are drawn.
									x = x0 - 4;
									for (int i = 0; i < 2; i++) {
										final int colW = columnWidth[i];
										x += colW;
										g.drawLine((int) x, (int) y1, (int) x, (int) y + 2);
									}
								}
							}
							y1 = y;
							y += rowHeight;// to next row in the data
							rowIx++;
						} // of loop through rows

						// Page 0 exists even for an empty table; it then holds at most the title.
						if (pageCount == page) {
							return PAGE_EXISTS;
						}
						// If the rows run out before the requested page, that page does not exist.
						if (rowIx >= MeldeDex.editor().getTasksPane().getTableModel().getRowCount()) {
							return NO_SUCH_PAGE;
						}
						pageCount++;
					}

				} catch (final Exception e) {
					JOptionPane.showMessageDialog(MeldeDex.editor(), e.getMessage() + "\n\n" + MeldeDex.stackTraceToString(e),
							"Printing error", JOptionPane.ERROR_MESSAGE);
					return NO_SUCH_PAGE;
				}

			}
		}
		printData(new TaskListPrintable());
	}

	/**
	 * <P>
	 * Print the flight matrix showing groups and competitor assignment per
	 * round in a column form. This is similar to the flight matrix displayed in
	 * the matrix pane.
	 * </P>
	 * <p>
	 * Uses the formatting from the pilot list to print this out.
	 */

	public static void printFlightMatrix() {
		/**
		 * Draws a table on a printable surface.
		 */
		class TablePrintable implements Printable {

			@Override
			public synchronized int print(final Graphics g, final PageFormat pf, final int page) throws PrinterException {
				try {
					final Graphics2D g2d = (Graphics2D) g;
					final int height = (int) pf.getImageableHeight();
					final int width = (int) pf.getImageableWidth();
					if (g != null) {
						g2d.translate(pf.getImageableX(), pf.getImageableY());
					}
					final float fontSize = fontPlain10pt.getSize2D();
					final float charWidth = fontSize * 0.5f;
					// The last column of the groups table is left off.
					final int colCount = MeldeDex.editor().getGroupsPane().getTableModel().getColumnCount() - 1;
					final int rowHeight = (int) (fontSize * 1.1f);
					final float topMargin = 10f;
					final float bottomMargin = 10f;
					final float y0 = topMargin + rowHeight;
					final float leftMargin = 20f;
					final float rightMargin = 20f;
					final float x0 = leftMargin;
					float x, y = y0;
					int colIx, colIndex;
					boolean header;
					int rowIx;
					String s;
					// round headers get a second line with the task short name
					boolean doubleLineHeader = false;
					int nChars = 3;
					// The short name of round index 0 decides the header layout for every round.
					final String shortName = MeldeDex.editor().getCompetition().getRoundTask(0).getShortName();
					if ((shortName != null) && (shortName.length() != 0)) {
						nChars = 4;
						doubleLineHeader = true;
					}
					final int[] columnWidth = new int[colCount];
					Arrays.fill(columnWidth, (int) (nChars * charWidth));
					// Columns 0 and 1 are set after the fill, so at least two printed columns are
					// required. At 5 points per character, column 0 is 17 points, the pilot name
					// column 100, and each round column 15, or 20 with short names.
					columnWidth[0] = (int) (3 * charWidth) + 2;
					columnWidth[1] = (int) (20 * charWidth); // pilot name

					// Now we work row by row
					rowIx = 0;
					int pageRow = 0, pageCol = 0, pageCount = 0;
					int row0 = 0; // keep track of first row on this page
					// compute how many pages we need to print a row (to the
					// width of the paper page)
					int totalTableWidth = 0;
					for (int i = 0; i < colCount; i++) {
						totalTableWidth += columnWidth[i];
					}
					final int pagesPerRow = (int) Math.ceil(totalTableWidth / (width - leftMargin - rightMargin));
					header = true;
					// print competition name as text at top of first page
					if ((MeldeDex.editor().getCompetition().getCompetitionName() != null)
							&& (MeldeDex.editor().getCompetition().getCompetitionName().length() > 0)) {
						if ((page == 0) && (g != null)) {
							g.setFont(fontBold10pt);
							g.drawString(MeldeDex.editor().getCompetition().getCompetitionName(), 20,
									(int) y);
						}
						// This table leaves 8 points below the title, the others 5.
						y += rowHeight + 8;
					}
					float y1 = y - rowHeight;
					while (rowIx < MeldeDex.editor().getGroupsPane().getTableModel().getRowCount()) // until all rows are done...
					{
						// check if we're at the end of the page-Y
						if (y >= height - bottomMargin) // beyond printable
														// height?
						{
							y = y0;
							y1 = y - rowHeight;
							pageRow++; // go to next page row
							header = true;
							row0 = rowIx;
						}

						// now work across columns
						pageCol = 0;
						x = x0;
						colIx = 0;
						while (colIx < colCount) {
							final float colWidth = columnWidth[colIx];
							// beyond printable width? start over at the left
							// x0 on the next page column
							if (x + colWidth > width - rightMargin) {
								x = x0;
								pageCol++;
							}
							pageCount = pageRow * pagesPerRow + pageCol;
							if ((pageCount == page) && (g != null)) // reached
																	// this page?
							{
								colIndex = colIx;
								if (header) {
									g.setFont(fontBold10pt);
									// Header names come from the total scores table while the
									// cells come from the groups table, so both tables must list
									// their columns in the same order.
									s = MeldeDex.editor().getTotalPane().getTableModel().getColumnName(colIndex);
									if (doubleLineHeader) {
										if (s.contains("\n")) {
											doubleLineHeader = true;
											final String s1 = s.split("\n")[0];
											final String s2 = s.split("\n")[1];
											g.drawString(s1, (int) x, (int) y);
											// The second header line uses 6-point type; the next
											// header cell sets the 10-point bold font again.
											g.setFont(fontBold6pt);
											g.drawString(s2, (int) x, (int) (y + rowHeight));
										} else {
											g.drawString(s, (int) x, (int) y + rowHeight);
										}
										// draw a line segment along the bottom
										// of the header row
										g.drawLine((int) x, (int) y + 3 + rowHeight, (int) (x + colWidth),
												(int) y + 3 + rowHeight);
									} else {
										g.drawString(s, (int) x, (int) y);
										g.drawLine((int) x, (int) y + 3, (int) (x + colWidth), (int) y + 3);
									}
								} else {
									g.setFont(fontPlain10pt);
									// Groups table cells must be null or Strings; anything else
									// ends the print through the catch below.
									s = (String) MeldeDex.editor().getGroupsPane().getTableModel()
											.getValueAt(rowIx, colIndex);
									if (s == null) {
										s = "";
									}
									g.drawString(s, (int) x, (int) y);
									// underline every third row
									if (((rowIx + 1 - row0) >= 3) && ((rowIx + 1 - row0) % 3 == 0)) {
										// Unlike the pilot list, rows here are ruled only after
										// every third row of a page.
										g.drawLine((int) x, (int) y + 3, (int) (x + colWidth), (int) y + 3);
									}
								}
								// vertical line between columns
								if (x > x0) {
									if (header && doubleLineHeader) {
										g.drawLine((int) (x - 4), (int) y1, (int) (x - 4), (int) y + 2 + rowHeight);
									} else {
										g.drawLine((int) (x - 4), (int) y1, (int) (x - 4), (int) y + 2);
									}
								}
							}
							x += colWidth; // to next column
							colIx++;
						} // of loop through columns
						if (header) {
							header = false;
							y += 2; // extra space between col headers and data
							rowIx--; // header used this pass, redo the row
							if (doubleLineHeader) {
								y += rowHeight;
							} // extra space for second line in column header
						} else if (((rowIx + 1 - row0) >= 3) && ((rowIx + 1 - row0) % 3 == 0)) {
							y += 2; // extra space after every third row
						}
						y1 = y;
						y += rowHeight;// to next row in the data
						rowIx++;
					} // of loop through rows
					if (page + 1 > (pageRow + 1) * pagesPerRow) {
						return NO_SUCH_PAGE;
					}
					return PAGE_EXISTS;
				} catch (final Exception e) {
					JOptionPane.showMessageDialog(MeldeDex.editor(), e.getMessage() + "\n\n" + MeldeDex.stackTraceToString(e),
							"Printing error", JOptionPane.ERROR_MESSAGE);
					return NO_SUCH_PAGE;
				}
			}
		}
		printData(new TablePrintable());
	}

	/**
	 * <P>
	 * Print the scores from all rounds, and the total scores in the same format
	 * as the total score pane display.
	 * </P>
	 */
	public static void printTotalScores(final ArrayList<Integer> printTotalColumns) {
		/**
		 * Draws a table on a printable surface.
		 */
		class TablePrintable implements Printable {

			@Override
			public synchronized int print(final Graphics g, final PageFormat pf, final int page) throws PrinterException {
				try {
					final Graphics2D g2d = (Graphics2D) g;
					final int height = (int) pf.getImageableHeight();
					final int width = (int) pf.getImageableWidth();
					if (g != null) {
						g2d.translate(pf.getImageableX(), pf.getImageableY());
					}
					final float fontSize = fontPlain10pt.getSize2D();
					final float charWidth = fontSize * 0.5f;
					final int colCount = printTotalColumns.size();
					final int rowHeight = (int) (fontSize * 1.1f);
					final float topMargin = 10f;
					final float bottomMargin = 10f;
					final float y0 = topMargin + rowHeight;
					final float leftMargin = 20f;
					final float rightMargin = 20f;
					final float x0 = leftMargin;
					float x, y = y0;
					final int[] columnWidth = new int[colCount];
					int colIx, colIndex;
					boolean header;
					int rowIx;
					String s;
					// col widths are scaled down from the total scores table
					boolean doubleLineHeader = false;
					for (int i = 0; i < colCount; i++) {
						colIndex = printTotalColumns.get(i);
						// Print widths are 70% of the on-screen preferred widths, so a 100-pixel
						// column prints 70 points wide. Headers do not widen columns here.
						columnWidth[i] = (int) (0.7 * MeldeDex.editor().getTotalPane().getTable()
								.getColumnModel().getColumn(colIndex).getPreferredWidth());
						s = MeldeDex.editor().getTotalPane().getTableModel().getColumnName(colIndex);
						// check if we have a wrapped column name
						if (s.contains("\n")) {
							doubleLineHeader = true;
						}
					}
					// Now we work row by row
					rowIx = 0;
					int pageRow = 0, pageCol = 0, pageCount = 0;
					int row0 = 0; // keep track of first row on this page
					// compute how many pages we need to print a row (to the
					// width of the paper page)
					int totalTableWidth = 0;
					for (int i = 0; i < colCount; i++) {
						totalTableWidth += columnWidth[i];
					}

					final int pagesPerRow = (int) Math.ceil(totalTableWidth / (width - leftMargin - rightMargin));
					header = true;
					// print competition name as text at top of first page
					if ((MeldeDex.editor().getCompetition().getCompetitionName() != null)
							&& (MeldeDex.editor().getCompetition().getCompetitionName().length() > 0)) {
						if ((page == 0) && (g != null)) {
							g.setFont(fontBold10pt);
							g.drawString(MeldeDex.editor().getCompetition().getCompetitionName(), 20,
									(int) y);
						}
						y += rowHeight + 5;
					}
					float y1 = y - rowHeight;
					while (rowIx < MeldeDex.editor().getTotalPane().getTableModel().getRowCount()) // until all rows are done...
					{
						// check if we're at the end of the page-Y
						if (y >= height - bottomMargin) // beyond printable
														// height?
						{
							y = y0;
							y1 = y - rowHeight;
							pageRow++; // go to next page row
							header = true;
							row0 = rowIx;
						}

						// now work across columns
						pageCol = 0;
						x = x0;
						colIx = 0;
						while (colIx < colCount) {
							final float colWidth = columnWidth[colIx];
							// beyond printable width? start over at the left
							// x0 on the next page column
							if (x + colWidth > width - rightMargin) {
								x = x0;
								pageCol++;
							}
							pageCount = pageRow * pagesPerRow + pageCol;
							if ((pageCount == page) && (g != null)) // reached
																	// this page?
							{
								colIndex = printTotalColumns.get(colIx);
								if (header) {
									g.setFont(fontBold10pt);
									s = MeldeDex.editor().getTotalPane().getTableModel().getColumnName(colIndex);
									if (doubleLineHeader) {
										if (s.contains("\n")) {
											doubleLineHeader = true;
											final String s1 = s.split("\n")[0];
											final String s2 = s.split("\n")[1];
											g.drawString(s1, (int) x, (int) y);
											g.drawString(s2, (int) x, (int) (y + rowHeight));
										} else {
											g.drawString(s, (int) x, (int) y + rowHeight);
										}
										// draw a line segment along the bottom
										// of the header row
										g.drawLine((int) x, (int) y + 3 + rowHeight, (int) (x + colWidth),
												(int) y + 3 + rowHeight);
									} else {
										g.drawString(s, (int) x, (int) y);
										g.drawLine((int) x, (int) y + 3, (int) (x + colWidth), (int) y + 3);
									}
								} else {
									g.setFont(fontPlain10pt);
									s = (String) MeldeDex.editor().getTotalPane().getTableModel()
											.getValueAt(rowIx, colIndex);
									if (s == null) {
										s = "";
									}
									// a score in parentheses is printed
									// without them and struck through
									if (s.startsWith("(") && s.endsWith(")")) {
										s = s.substring(1, s.length() - 1);
										// The stroke runs from 6 points above the baseline at the
										// left down to the baseline, ending 22 points short of the
										// column's right edge.
										g.drawLine((int) x, (int) y - 6, (int) (x + colWidth - 22), (int) y);
									}
									// The cut applies after the parentheses are removed, so the
									// width check measures the bare score.
									if (s.length() > colWidth / charWidth) {
										s = s.substring(0, (int) ((colWidth / charWidth) - 0.5)) + "...";
									}
									g.drawString(s, (int) x, (int) y);
									// underline every third row
									if (((rowIx + 1 - row0) >= 3) && ((rowIx + 1 - row0) % 3 == 0)) {
										g.drawLine((int) x, (int) y + 3, (int) (x + colWidth), (int) y + 3);
									}
								}
								// vertical line between columns
								if (x > x0) {
									if (header && doubleLineHeader) {
										g.drawLine((int) (x - 4), (int) y1, (int) (x - 4), (int) y + 2 + rowHeight);
									} else {
										g.drawLine((int) (x - 4), (int) y1, (int) (x - 4), (int) y + 2);
									}
								}
							}
							x += colWidth; // to next column
							colIx++;
						} // of loop through columns
						if (header) {
							header = false;
							y += 2; // extra space between col headers and data
							rowIx--; // header used this pass, redo the row
							if (doubleLineHeader) {
								y += rowHeight;
							} // extra space for second line in column header
						} else if (((rowIx + 1 - row0) >= 3) && ((rowIx + 1 - row0) % 3 == 0)) {
							y += 2; // extra space after every third row
						}
						y1 = y;
						y += rowHeight;// to next row in the data
						rowIx++;
					} // of loop through rows
					if (page + 1 > (pageRow + 1) * pagesPerRow) {
						return NO_SUCH_PAGE;
					}
					return PAGE_EXISTS;
				} catch (final Exception e) {
					JOptionPane.showMessageDialog(MeldeDex.editor(), e.getMessage() + "\n\n" + MeldeDex.stackTraceToString(e),
							"Printing error", JOptionPane.ERROR_MESSAGE);
					return NO_SUCH_PAGE;
				}
			}
		}
		printData(new TablePrintable());
	}

	/**
	 * Print the team scores in the same format as the team score pane display
	 * -- a table of team membership and scores.
	 */
	public static void printTeamScores() {
		/**
		 * Draws a table on a printable surface.
		 */
		class TablePrintable implements Printable {
			@Override
			public synchronized int print(final Graphics g, final PageFormat pf, final int page) throws PrinterException {
				try {
					final float fontSize = fontPlain10pt.getSize2D();
					final float charWidth = fontSize * 0.5f;
					final int colCount = 5;
					final int rowHeight = (int) (fontSize * 1.1f);
					final float topMargin = 10f;
					final float bottomMargin = 10f;
					final float y0 = topMargin + rowHeight;
					final float leftMargin = 10f;
					Graphics2D g2d = (Graphics2D) g;
					final int height = (int) pf.getImageableHeight();
					if (g != null) {
						g2d.translate(pf.getImageableX(), pf.getImageableY());
					}
					final float x0 = leftMargin;
					float x, y = y0;
					float y1;
					int colIx;
					int pageCount = 0;
					boolean header;
					Object val;
					String s; // column value
					int rowIx;
					int row0; // beginning row on current page
					boolean newTeamStarted;

					// column widths in characters
					final int[] columnWidthChars = { 4, 40, 25, 11, 11 };

					rowIx = 0;
					pageCount = 0;

					while (true) {
						// print competition name as text at top of first page
						if (((pageCount == 0) && (MeldeDex.editor().getCompetition().getCompetitionName() != null))
								&& (MeldeDex.editor().getCompetition().getCompetitionName().length() > 0)) {
							{
								if ((page == 0) && (g != null)) {
									g.setFont(fontBold10pt);
									s = String.format("%s - Team Scores", MeldeDex.editor().getCompetition()
											.getCompetitionName());
									g.drawString(s, (int) x0, (int) y);
								}
							}
							y += rowHeight + 5;
						}

						y1 = y - rowHeight;
						if (g != null) {
							g.setFont(fontBold10pt);
						}
						// each page starts with the column headers
						header = true;
						row0 = rowIx;
						while (rowIx < MeldeDex.editor().getTeamsPane().getTableModel().getRowCount()) { // until all rows are done...
							if (y >= height - bottomMargin) { // beyond
																// printable
																// height?
								y = y0;
								break; // this row is printed on the next page
							}
							x = x0;
							newTeamStarted = false;
							if ((pageCount == page)) // reached this page?
							{
								colIx = 0;
								// now work across columns
								while (colIx < colCount) {
									// At 5 points per character the widths are 20, 200, 125, 55
									// and 55 points, 455 in all.
									final float colWidth = charWidth * columnWidthChars[colIx];

									if (header) {
										s = MeldeDex.editor().getTeamsPane().getTableModel()
												.getColumnName(colIx);
										if (g != null) {
											g.drawString(s, (int) x, (int) y);
										}
									} else {
										val = MeldeDex.editor().getTeamsPane().getTableModel()
												.getValueAt(rowIx, colIx);

										if (val != null) {
											s = String.valueOf(val);
											// colWidth / charWidth gives back the character count.
											// A 25-character column shows up to 25 characters;
											// longer values get 24 plus "...".
											if (s.length() > colWidth / charWidth) {
												s = s.substring(0, (int) ((colWidth / charWidth) - 0.5)) + "...";
											}
											if (g != null) {
												g.drawString(s, (int) x, (int) y);
											}
										}

										// a value in column 0 marks the first
										// row of a new team
										if ((colIx == 0) && (val != null)) {
											newTeamStarted = true;
										}
									}
									x += colWidth;
									colIx++;
								} // of loop through columns
							}
							if (header) {
								header = false;
								if (g != null) {
									g.setFont(fontPlain10pt);
								}
								y += 4; // extra space between col headers and
										// data
								rowIx--; // header used this pass, redo the row
							}
							// draw a line above each new team
							else if (newTeamStarted) {
								if ((pageCount == page)) {
									if (g != null) {
										// The line runs along the top of the new team's row, one
										// rowHeight above its baseline, from just left of the
										// table to the end of the last column.
										g.drawLine((int) x0 - 2, (int) y - rowHeight, (int) x, (int) y - rowHeight);
									}
								}
								// extra space above the new team
								y += 2;
								newTeamStarted = false;
							}
							// vertical lines between the columns
							if ((pageCount == page)) {
								if (g != null) {
									x = x0 - 4;
									// One separator follows each of the five columns; the last one
									// closes the table on the right.
									for (final Integer colW : columnWidthChars) {
										x += (int) (colW * charWidth);
										g.drawLine((int) x, (int) y1, (int) x, (int) y + 2);
									}
									g.setColor(Color.BLACK);
								}
							}
							y1 = y;
							y += rowHeight;// to next row in the data
							rowIx++;
						} // of loop through rows
						// As in the task list, page 0 exists even when the teams table is empty.
						if (pageCount == page) {
							return PAGE_EXISTS;
						}
						if (rowIx >= MeldeDex.editor().getTeamsPane().getTableModel().getRowCount()) {
							return NO_SUCH_PAGE;
						}
						pageCount++;
					}

				} catch (final Exception e) {
					JOptionPane.showMessageDialog(MeldeDex.editor(), e.getMessage() + "\n\n" + MeldeDex.stackTraceToString(e),
							"Printing error", JOptionPane.ERROR_MESSAGE);
					return NO_SUCH_PAGE;
				}
			}
		}
		printData(new TablePrintable());
	}

	/**
	 * Print pages with score cards for every pilot and round. These contain
	 * the pilot name, competition and round/task details, and the necessary
	 * score boxes and lines. The cards of one sheet are meant to be cut apart.
	 */

	public static void printScoreCards(final int cardsPerPage) {
		/**
		 * Draws the score cards on a printable surface.
		 */
		final Printable p = new Printable() {
			@Override
			public synchronized int print(final Graphics g, final PageFormat pf, final int page) throws PrinterException {
				try {
					// one set of sheets per round; without pilots, print one
					// blank sheet per round
					final int roundCount = MeldeDex.editor().getCompetition().getNumberOfRounds();
					// For example, 10 pilots, 4 cards per sheet and 3 rounds give ceil(10 / 4) * 3
					// = 9 pages.
					int pageCount = (int) (Math.ceil((double) (MeldeDex.editor().getCompetition().getCompetitorCount())
							/ cardsPerPage)) * roundCount;
					if (MeldeDex.editor().getCompetition().getCompetitorCount() == 0) {
						pageCount = roundCount;
					}
					if (page >= pageCount) {
						return NO_SUCH_PAGE;
					}
					final int width = (int) pf.getImageableWidth();
					final int height = (int) pf.getImageableHeight();
					final Graphics2D g2d = (Graphics2D) g;
					if (g != null) {
						g2d.translate(pf.getImageableX(), pf.getImageableY());
					}
					final Font font = fontPlain12pt;
					final int rowHeight = (int) (font.getSize2D() * 1.2f);
					int nCols = 2;
					// Cards sit in nCols columns of nRows. Eight cards make 2 columns of 4, and 2
					// cards a single column of 2. On a 540 by 720 imageable area, 8 cards are 270
					// by 180 points.
					int nRows = cardsPerPage / 2;
					if (cardsPerPage == 2) {
						nCols = 1;
						nRows = 2;
					}
					final int cardWidth = width / nCols;
					final int cardHeight = height / nRows;
					int xr, yr;
					// Rounds change fastest. With 3 rounds, page 4 prints round index 1 for the
					// second block of cardsPerPage pilots (page / roundCount = 1). With no rounds
					// pageCount is 0, so the earlier return keeps this modulo from dividing by
					// zero.
					final int roundIx = page % roundCount;
					// print the cards on this page...
					for (int card = 0; card < cardsPerPage; card++) {
						// pilot index, -1 for a blank card
						int compIx = (cardsPerPage * (page / roundCount)) + card;
						// Cards past the last pilot keep the blank "Pilot:" line and an empty
						// group.
						if (compIx >= MeldeDex.editor().getCompetition().getCompetitorCount()) {
							compIx = -1;
						}
						// rotate the paper 180 degrees at the halfway point
						if ((card == cardsPerPage / 2) && (cardsPerPage > 2))
						{
							// Translating to the far corner and then rotating by pi maps (x, y) to
							// (width - x, height - y). A card drawn at column 0, row r therefore
							// lands upside down in the right column, r rows up from the bottom.
							// Cards 0 to nRows - 1 fill the left column from the top and the rest
							// fill the right column from the bottom. This needs an even
							// cardsPerPage greater than 2, so that cardsPerPage / 2 equals nRows
							// and row = card % nRows starts again at 0.
							if (g != null) {
								g2d.translate(cardWidth * nCols, cardHeight * nRows);
							}
							if (g != null) {
								g2d.rotate(Math.PI);
							}
						}

						final int row = card % nRows;
						int xOffset = 0;
						int yOffset = row * cardHeight;

						if (g != null) {
							g.drawRect(xOffset + 1, yOffset + 4, cardWidth - 5, cardHeight - 8);
						} // card outline
						xOffset += 20;
						// Tall cards push their content down: a 180-point card gives 180 / 5 - 35
						// = 1 point, a 360-point card 37 points. A negative shift is ignored.
						int yShift = (cardHeight / 5) - 35;
						yOffset += (yShift > 0) ? yShift : 0;
						String compName = MeldeDex.editor().getCompetition().getCompetitionName();
						float fontSize = fontPlain8pt.getSize2D();
						if (compName == null) {
							compName = "";
						} else if (compName.length() * fontSize > 2 * cardWidth / 1.1) {
							final int nChars = (int) (2 * cardWidth / 1.1 / fontSize);
							compName = compName.substring(0, nChars) + "...";
						}
						// With no arguments, String.format returns the text unchanged. Drawn in
						// the underlined font, the trailing spaces give a line to write the pilot
						// name on.
						String name = String.format("Pilot:                                                    ");
						String groupString = "";
						if (compIx >= 0) {
							name = MeldeDex.editor().getCompetition().getCompetitor(compIx).getFullName();
							final int group = MeldeDex.editor().getCompetition().getCompetitor(compIx)
									.getGroupNum(roundIx);
							groupString = String.valueOf(group);

							if (MeldeDex.editor().getCompetition().useLetterGroupNames()) {
								// Group numbers start at 1, while groupLetters is indexed from 0.
								groupString = Competition.groupLetters.get(group - 1);
							}
						}
						String task = MeldeDex.editor().getCompetition().getRoundTask(roundIx).getDescription();

						final String[] textTips = MeldeDex.editor().getCompetition().getRoundTask(roundIx)
								.getScoreCardTextTips();
						// draw text
						if (g != null) {
							g.setFont(fontBold8pt);
							g.setColor(Color.GRAY);
							// Subtracting the shift again keeps the competition name 15 points
							// below the card top, whatever the card height.
							g.drawString(compName, xOffset + (cardWidth / 10), yOffset + 15 - ((yShift > 0) ? yShift : 0));
						}
						if (g != null) {
							g.setColor(Color.BLACK);
						}
						if (g != null) {
							g.setFont(fontUnderlinedBold12pt);
						}
						if (g != null) {
							g.drawString(name, xOffset + (cardWidth / 10), yOffset + 15 + rowHeight * 1);
						} // pilot name
						if (g != null) {
							g.setFont(fontBold12pt);
						}
						if (g != null) {
							g.drawString("Round:  " + (roundIx + 1), xOffset + (cardWidth / 10),
									yOffset + 20 + rowHeight * 2);
						}
						if (g != null) {
							g.drawString("Group:  " + groupString, xOffset + (cardWidth / 2),
									yOffset + 20 + rowHeight * 2);
						}
						if (g != null) {
							g.setFont(fontPlain8pt);
						}
						// shorten task descriptions that don't fit on the card
						fontSize = fontPlain8pt.getSize2D();
						if (task.length() * fontSize > 2 * cardWidth / 1.1) {
							final int nChars = (int) (2 * cardWidth / 1.1 / fontSize);
							task = task.substring(0, nChars) + "...";
						}
						if (g != null) {
							g.drawString(task, xOffset + (cardWidth / 10), yOffset + 20 + rowHeight * 3);
						}
						// Normal boxes are a fifth of the card wide and a sixth high minus 3. ALES
						// TD boxes are a third wide and a third high minus 3.
						int cellWidth = cardWidth / 5;
						int cellHeight = (cardHeight / 6) - 3;
						if (MeldeDex.editor().getCompetition().getRoundTask(roundIx).isAlesTdTask()) {
							cellWidth = cardWidth / 3;
							cellHeight = (cardHeight / 3) - 3;
						}

						// grid of score boxes, 4 per row
						xr = xOffset + (cardWidth / 10);
						yr = yOffset + (rowHeight * 5) - cellHeight - 3;
						// At most 8 boxes are drawn. A task with tips gets no more boxes than it
						// has tips; a task whose tips are null gets 8 empty boxes.
						for (int c = 0; (c < 8) && ((textTips == null) || (c < textTips.length)); c++) {
							// c & 3 equals c % 4, so boxes 0 and 4 start a new row. yr starts one
							// cell above the first row, so the first step puts that row at
							// rowHeight * 5 - 3 = 67 points below yOffset.
							if (((c & 3)) == 0) {
								xr = xOffset + (cardWidth / 10);
								yr += cellHeight;
							}
							if (g != null) {
								g.drawRect(xr, yr, cellWidth, cellHeight);
							}
							// task specific hint in the box
							if (textTips != null) {
								if (g != null) {
									g.setFont(fontPlain8pt);
								}
								if (g != null) {
									g.setColor(Color.GRAY);
								}
								if (g != null) {
									// The tip sits 1 point in and 8 points down inside its box.
									g.drawString(textTips[c], xr + 1, yr + 8);
								}
								if (g != null) {
									g.setColor(Color.BLACK);
								}
							}
							xr += cellWidth;
						}

						// no penalty line on ALES TD cards
						if ((g != null) && !MeldeDex.editor().getCompetition().getRoundTask(roundIx).isAlesTdTask()) {
							g.setFont(fontBold12pt);
							// yr is the top of the last box row, so the penalty line sits about a
							// box height plus a row below it.
							g.drawString("Penalty:_________", xOffset + (cardWidth / 10),
									yr + (cardHeight / 6) + rowHeight + 5);
						}

						// signature lines at the bottom of the card
						if (g != null) {
							g.setFont(fontBold12pt);
						}
						if (g != null) {
							// yOffset already includes a positive shift, so the two cancel and the
							// line sits 15 points above the card's bottom edge.
							g.drawString("Sign Pilot:________", xOffset + (cardWidth / 10),
									yOffset + cardHeight - 15 - yShift);
						}
						if (g != null) {
							g.drawString("Timer:_______", xOffset + cardWidth / 2 + 5,
									yOffset + cardHeight - 15 - yShift);
						}
					}
					return PAGE_EXISTS;
				} catch (final Exception e) {
					JOptionPane.showMessageDialog(MeldeDex.editor(), e.getMessage() + "\n\n" + MeldeDex.stackTraceToString(e),
							"Printing error", JOptionPane.ERROR_MESSAGE);
					return NO_SUCH_PAGE;
				}
			}
		};
		printData(p);
	}

	/**
	 * Print pages with score cards for all rounds of the selected pilots. Each
	 * pilot starts on a new sheet.
	 */

	public static void printScoreCardsSelectedPilot(final List<Competitor> selPilots, final int cardsPerPage) {
		/**
		 * Draws the score cards on a printable surface.
		 */
		final Printable p = new Printable() {
			@Override
			public synchronized int print(final Graphics g, final PageFormat pf, final int page) throws PrinterException {
				try {
					final int roundCount = MeldeDex.editor().getCompetition().getNumberOfRounds();
					// Each pilot gets whole sheets: 7 rounds at 4 cards per sheet need 2 sheets,
					// so 3 pilots make 6 pages. With no rounds this is 0, and the page check
					// returns before the division by it.
					final int pageCountPerPilot = (int) (Math.ceil((double) roundCount / cardsPerPage));
					final int pageCount = pageCountPerPilot * selPilots.size();
					if (page >= pageCount) {
						return NO_SUCH_PAGE;
					}
					// determine which pilot we want to print for
					final int pilotIndex = page / pageCountPerPilot;
					final int width = (int) pf.getImageableWidth();
					final int height = (int) pf.getImageableHeight();
					final Graphics2D g2d = (Graphics2D) g;
					if (g != null) {
						g2d.translate(pf.getImageableX(), pf.getImageableY());
					}
					final Font font = fontPlain12pt;
					final int rowHeight = (int) (font.getSize2D() * 1.2f);
					int nCols = 2;
					int nRows = cardsPerPage / 2;
					if (cardsPerPage == 2) {
						nCols = 1;
						nRows = 2;
					}
					final int cardWidth = width / nCols;
					final int cardHeight = height / nRows;
					int xr, yr;
					// print the cards on this page...
					for (int card = 0; card < cardsPerPage; card++) {
						// one card per round for the same pilot
						final int roundIx = ((page - (pilotIndex * pageCountPerPilot)) * cardsPerPage) + card;
						if (roundIx >= MeldeDex.editor().getCompetition().getNumberOfRounds()) {
							// The rest of the last sheet stays empty; the next pilot starts on a
							// new sheet.
							return PAGE_EXISTS; // no more rounds for this pilot
						}
						// rotate the paper 180 degrees at the halfway point
						if ((card == cardsPerPage / 2) && (cardsPerPage > 2))
						{
							if (g != null) {
								g2d.translate(cardWidth * nCols, cardHeight * nRows);
							}
							if (g != null) {
								g2d.rotate(Math.PI);
							}
						}

						final int row = card % nRows;
						final int xOffset = 0;
						int yOffset = row * cardHeight;

						if (g != null) {
							g.drawRect(xOffset + 1, yOffset + 4, cardWidth - 5, cardHeight - 8);
						} // card outline
						final int xOffset2 = xOffset + 20;
						final int yShift = (cardHeight / 5) - 35;
						yOffset += (yShift > 0) ? yShift : 0;
						String compName = MeldeDex.editor().getCompetition().getCompetitionName();
						float fontSize = fontPlain8pt.getSize2D();
						if (compName == null) {
							compName = "";
						} else if (compName.length() * fontSize > 2 * cardWidth / 1.1) {
							final int nChars = (int) (2 * cardWidth / 1.1 / fontSize);
							compName = compName.substring(0, nChars) + "...";
						}
						final String name = selPilots.get(pilotIndex).getFullName();
						final int group = selPilots.get(pilotIndex).getGroupNum(roundIx);
						final String groupString = MeldeDex.editor().getCompetition().formatGroupNumberAsString(group);

						final String task = MeldeDex.editor().getCompetition().getRoundTask(roundIx).getDescription();

						final String[] textTips = MeldeDex.editor().getCompetition().getRoundTask(roundIx)
								.getScoreCardTextTips();
						// draw text
						if (g != null) {
							g.setFont(fontBold8pt);
						}
						if (g != null) {
							g.setColor(Color.GRAY);
						}
						// name of competition
						if (g != null) {
							g.drawString(compName, xOffset2 + (cardWidth / 10), yOffset + 15 - ((yShift > 0) ? yShift : 0));
						}
						if (g != null) {
							g.setColor(Color.BLACK);
						}
						if (g != null) {
							g.setFont(fontUnderlinedBold12pt);
						}
						if (g != null) {
							g.drawString(name, xOffset2 + (cardWidth / 10), yOffset + 15 + rowHeight * 1);
						} // pilot name
						if (g != null) {
							g.setFont(fontBold12pt);
							g.drawString("Round:  " + (roundIx + 1), xOffset2 + (cardWidth / 10),
									yOffset + 20 + rowHeight * 2);
						}
						if (g != null) {
							g.drawString("Group:  " + groupString, xOffset2 + (cardWidth / 2),
									yOffset + 20 + rowHeight * 2);
						}
						if (g != null) {
							g.setFont(fontPlain8pt);
						}
						// shorten task descriptions that don't fit on the card
						fontSize = fontPlain8pt.getSize2D();
						String getRuleText = task;
						if (task.length() * fontSize > 2 * cardWidth / 1.1) {
							final int nChars = (int) (2 * cardWidth / 1.1 / fontSize);
							final String s = task.substring(0, nChars) + "...";
							getRuleText = s;
						}
						if (g != null) {
							g.drawString(getRuleText, xOffset2 + (cardWidth / 10), yOffset + 20 + rowHeight * 3);
						}

						int cellWidth = cardWidth / 5;
						int cellHeight = (cardHeight / 6) - 3;
						if (MeldeDex.editor().getCompetition().getRoundTask(roundIx).isAlesTdTask()) {
							cellWidth = cardWidth / 3;
							cellHeight = (cardHeight / 3) - 3;
						}

						// grid of score boxes, 4 per row
						xr = xOffset2 + (cardWidth / 10);
						yr = yOffset + (rowHeight * 5) - cellHeight - 3;
						for (int c = 0; (c < 8) && ((textTips == null) || (c < textTips.length)); c++) {
							if (((c & 3)) == 0) {
								xr = xOffset2 + (cardWidth / 10);
								yr += cellHeight;
							}
							if (g != null) {
								g.drawRect(xr, yr, cellWidth, cellHeight);
							}
							// task specific hint in the box
							if (textTips != null) {
								if (g != null) {
									g.setFont(fontPlain8pt);
								}
								if (g != null) {
									g.setColor(Color.GRAY);
								}
								if (g != null) {
									g.drawString(textTips[c], xr + 1, yr + 8);
								}
								if (g != null) {
									g.setColor(Color.BLACK);
								}
							}
							xr += cellWidth;
						}

						// no penalty line on ALES TD cards
						if ((g != null) && !MeldeDex.editor().getCompetition().getRoundTask(roundIx).isAlesTdTask()) {
							g.setFont(fontBold12pt);
							g.drawString("Penalty:_________", xOffset2 + (cardWidth / 10),
									yr + (cardHeight / 6) + rowHeight + 5);
						}

						// signature lines at the bottom of the card
						if (g != null) {
							g.setFont(fontBold12pt);
						}
						if (g != null) {
							g.drawString("Sign Pilot:________", xOffset2 + (cardWidth / 10),
									yOffset + cardHeight - 15 - yShift);
						}
						if (g != null) {
							g.drawString("Timer:_______", xOffset2 + cardWidth / 2 + 5,
									yOffset + cardHeight - 15 - yShift);
						}

					}
					return PAGE_EXISTS;
				} catch (final Exception e) {
					JOptionPane.showMessageDialog(MeldeDex.editor(), e.getMessage() + "\n\n" + MeldeDex.stackTraceToString(e),
							"Printing error", JOptionPane.ERROR_MESSAGE);
					return NO_SUCH_PAGE;
				}
			}
		};
		printData(p);
	}

	/**
	 * Print pages for a selected set of pilots in a single selected task/round
	 * and group.
	 *
	 * @param selPilots
	 * @param roundIndex
	 * @param groupList
	 * @param cardsPerPage
	 *
	 */
	public static void printScoreCardsSelectedPilotTaskGroup(final List<Competitor> selPilots,
			final int roundIndex, final List<Integer> groupList, final int cardsPerPage) {
		/**
		 * Draws the score cards on a printable surface.
		 */
		final Printable p = new Printable() {
			@Override
			public synchronized int print(final Graphics g, final PageFormat pf, final int page) throws PrinterException {
				try {
					// one card per selected pilot
					final int nCards = selPilots.size();
					// Five pilots at 4 cards per sheet give 2 pages; the second holds only pilot
					// 4.
					final int pageCount = (int) (Math.ceil((double) nCards / cardsPerPage));
					if (page >= pageCount) {
						return NO_SUCH_PAGE;
					}
					int pilotIndex = page * cardsPerPage;
					final int width = (int) pf.getImageableWidth();
					final int height = (int) pf.getImageableHeight();
					final Graphics2D g2d = (Graphics2D) g;
					if (g != null) {
						g2d.translate(pf.getImageableX(), pf.getImageableY());
					}
					final Font font = fontPlain12pt;
					final int rowHeight = (int) (font.getSize2D() * 1.2f);
					int nCols = 2;
					int nRows = cardsPerPage / 2;
					if (cardsPerPage == 2) {
						nCols = 1;
						nRows = 2;
					}
					final int cardWidth = width / nCols;
					final int cardHeight = height / nRows;
					int xr, yr;

					// print the cards on this page...
					for (int card = 0; card < cardsPerPage; card++) {
						if (pilotIndex >= selPilots.size()) {
							return PAGE_EXISTS; // no more pilots
						}
						// rotate the paper 180 degrees at the halfway point
						if ((card == cardsPerPage / 2) && (cardsPerPage > 2))
						{
							if (g != null) {
								g2d.translate(cardWidth * nCols, cardHeight * nRows);
							}
							if (g != null) {
								g2d.rotate(Math.PI);
							}
						}

						final int row = card % nRows;
						final int xOffset = 0;
						int yOffset = row * cardHeight;

						if (g != null) {
							g.drawRect(xOffset + 1, yOffset + 4, cardWidth - 5, cardHeight - 8);
						} // card outline
						final int xOffset2 = xOffset + 20;
						final int yShift = (cardHeight / 5) - 35;
						yOffset += (yShift > 0) ? yShift : 0;
						String compName = MeldeDex.editor().getCompetition().getCompetitionName();
						float fontSize = fontPlain8pt.getSize2D();
						if (compName == null) {
							compName = "";
						} else if (compName.length() * fontSize > 2 * cardWidth / 1.1) {
							final int nChars = (int) (2 * cardWidth / 1.1 / fontSize);
							compName = compName.substring(0, nChars) + "...";
						}
						final String name = selPilots.get(pilotIndex).getFullName();
						// groupList is read with the same index as selPilots, so it must hold one
						// group number per selected pilot, in the same order.
						final int group = groupList.get(pilotIndex);
						final String groupString = MeldeDex.editor().getCompetition().formatGroupNumberAsString(group);

						final String task = MeldeDex.editor().getCompetition().getRoundTask(roundIndex).getDescription();

						final String[] textTips = MeldeDex.editor().getCompetition().getRoundTask(roundIndex)
								.getScoreCardTextTips();
						// draw text
						if (g != null) {
							g.setFont(fontBold8pt);
						}
						if (g != null) {
							g.setColor(Color.GRAY);
						}
						// name of competition
						if (g != null) {
							g.drawString(compName, xOffset2 + (cardWidth / 10), yOffset + 15 - ((yShift > 0) ? yShift : 0));
						}
						if (g != null) {
							g.setColor(Color.BLACK);
						}
						if (g != null) {
							g.setFont(fontUnderlinedBold12pt);
						}
						if (g != null) {
							g.drawString(name, xOffset2 + (cardWidth / 10), yOffset + 15 + rowHeight * 1);
						} // pilot name
						if (g != null) {
							g.setFont(fontBold12pt);
							g.drawString("Round:  " + (roundIndex + 1), xOffset2 + (cardWidth / 10),
									yOffset + 20 + rowHeight * 2);
						}
						if (g != null) {
							g.drawString("Group:  " + groupString, xOffset2 + (cardWidth / 2),
									yOffset + 20 + rowHeight * 2);
						}
						if (g != null) {
							g.setFont(fontPlain8pt);
						}
						// shorten task descriptions that don't fit on the card
						fontSize = fontPlain8pt.getSize2D();
						String getRuleText = task;
						if (task.length() * fontSize > 2 * cardWidth / 1.1) {
							final int nChars = (int) (2 * cardWidth / 1.1 / fontSize);
							final String s = task.substring(0, nChars) + "...";
							getRuleText = s;
						}
						if (g != null) {
							g.drawString(getRuleText, xOffset2 + (cardWidth / 10), yOffset + 20 + rowHeight * 3);
						}

						int cellWidth = cardWidth / 5;
						int cellHeight = (cardHeight / 6) - 3;
						if (MeldeDex.editor().getCompetition().getRoundTask(roundIndex).isAlesTdTask()) {
							cellWidth = cardWidth / 3;
							cellHeight = (cardHeight / 3) - 3;
						}

						// grid of score boxes, 4 per row
						xr = xOffset2 + (cardWidth / 10);
						yr = yOffset + (rowHeight * 5) - cellHeight - 3;
						for (int c = 0; (c < 8) && ((textTips == null) || (c < textTips.length)); c++) {
							if (((c & 3)) == 0) {
								xr = xOffset2 + (cardWidth / 10);
								yr += cellHeight;
							}
							if (g != null) {
								g.drawRect(xr, yr, cellWidth, cellHeight);
							}
							// task specific hint in the box
							if (textTips != null) {
								if (g != null) {
									g.setFont(fontPlain8pt);
								}
								if (g != null) {
									g.setColor(Color.GRAY);
								}
								if (g != null) {
									g.drawString(textTips[c], xr + 1, yr + 8);
								}
								if (g != null) {
									g.setColor(Color.BLACK);
								}
							}
							xr += cellWidth;
						}

						// no penalty line on ALES TD cards
						if ((g != null) && !MeldeDex.editor().getCompetition().getRoundTask(roundIndex).isAlesTdTask()) {
							g.setFont(fontBold12pt);
							g.drawString("Penalty:_________", xOffset2 + (cardWidth / 10),
									yr + (cardHeight / 6) + rowHeight + 5);
						}

						// signature lines at the bottom of the card
						if (g != null) {
							g.setFont(fontBold12pt);
						}
						if (g != null) {
							g.drawString("Sign Pilot:________", xOffset2 + (cardWidth / 10),
									yOffset + cardHeight - 15 - yShift);
						}
						if (g != null) {
							g.drawString("Timer:_______", xOffset2 + cardWidth / 2 + 5,
									yOffset + cardHeight - 15 - yShift);
						}

						pilotIndex++;
					}
					return PAGE_EXISTS;
				} catch (final Exception e) {
					JOptionPane.showMessageDialog(MeldeDex.editor(), e.getMessage() + "\n\n" + MeldeDex.stackTraceToString(e),
							"Printing error", JOptionPane.ERROR_MESSAGE);
					return NO_SUCH_PAGE;
				}
			}
		};
		printData(p);
	}

	/**
	 * Print pages with blank official score cards, one sheet per round, to be
	 * filled out by an official timechecker.
	 */
	public static void printOfficialScoreCards(final int cardsPerPage) {
		/**
		 * Draws the score cards on a printable surface.
		 */
		final Printable p = new Printable() {
			@Override
			public synchronized int print(final Graphics g, final PageFormat pf, final int page) throws PrinterException {
				try {
					// one sheet per round
					final int roundCount = MeldeDex.editor().getCompetition().getNumberOfRounds();
					// Every card on a sheet is the same blank card for that round; with no rounds
					// nothing is printed.
					final int pageCount = roundCount;
					if (page >= pageCount) {
						return NO_SUCH_PAGE;
					}
					final int width = (int) pf.getImageableWidth();
					final int height = (int) pf.getImageableHeight();
					final Graphics2D g2d = (Graphics2D) g;
					if (g != null) {
						g2d.translate(pf.getImageableX(), pf.getImageableY());
					}
					final Font font = fontPlain12pt;
					final int rowHeight = (int) (font.getSize2D() * 1.2f);
					int nCols = 2;
					int nRows = cardsPerPage / 2;
					if (cardsPerPage == 2) {
						nCols = 1;
						nRows = 2;
					}
					final int cardWidth = width / nCols;
					final int cardHeight = height / nRows;
					int xr, yr;
					final int roundIx = page;
					// print the cards on this page...
					for (int card = 0; card < cardsPerPage; card++) {
						// rotate the paper 180 degrees at the halfway point
						if ((card == cardsPerPage / 2) && (cardsPerPage > 2))
						{
							if (g != null) {
								g2d.translate(cardWidth * nCols, cardHeight * nRows);
							}
							if (g != null) {
								g2d.rotate(Math.PI);
							}
						}
						final int row = card % nRows;
						final int xOffset = 0;
						int yOffset = row * cardHeight;

						if (g != null) {
							g.drawRect(xOffset + 1, yOffset + 4, cardWidth - 5, cardHeight - 8);
						} // Scorecard outline
						final int xOffset2 = xOffset + 20;
						final int yShift = (cardHeight / 5) - 35;
						yOffset += (yShift > 0) ? yShift : 0;
						// blank, underlined space for the pilot name
						final String name = "Pilot:                                                    ";
						final String groupString = "";
						String task = MeldeDex.editor().getCompetition().getRoundTask(roundIx).getDescription();
						if (g != null) {
							g.setFont(fontUnderlinedBold12pt);
						}
						if (g != null) {
							g.drawString(name, xOffset2 + (cardWidth / 10), yOffset + 20 + rowHeight * 0);
						}

						if (g != null) {
							g.setFont(fontBold12pt);
						}
						if (g != null) {
							g.drawString("Round:  " + (roundIx + 1), xOffset2 + (cardWidth / 10),
									yOffset + 25 + rowHeight * 1);
						}
						if (g != null) {
							g.drawString("Group:  " + groupString, xOffset2 + (cardWidth / 2),
									yOffset + 25 + rowHeight * 1);
						}
						if (g != null) {
							g.setFont(fontPlain8pt);
						}
						// shorten task descriptions that don't fit on the card
						final float fontSize = fontPlain8pt.getSize2D();
						if (task.length() * fontSize > 2 * cardWidth / 1.1) {
							final int nChars = (int) (2 * cardWidth / 1.1 / fontSize);
							task = task.substring(0, nChars) + "...";
						}

						if (g != null) {
							g.drawString(task, xOffset2 + (cardWidth / 10), yOffset + 25 + rowHeight * 2);
						}

						// grid of 8 numbered boxes, 4 per row
						xr = xOffset2 + (cardWidth / 10);
						// The first step below puts the top box row rowHeight * 4 = 56 points
						// below yOffset.
						yr = yOffset + (rowHeight * 4) - (cardHeight / 6) + 3;
						for (int c = 0; c < 8; c++) {
							if (((c & 3)) == 0) {
								xr = xOffset2 + (cardWidth / 10);
								yr += (cardHeight / 6) - 3;
							}
							if (g != null) {
								g.drawRect(xr, yr, cardWidth / 5, (cardHeight / 6) - 3);
							}
							if (g != null) {
								g.setFont(fontPlain8pt);
							}
							if (g != null) {
								g.setColor(Color.GRAY);
							}
							if (g != null) {
								// Boxes are numbered 1 to 8 in light grey.
								g.drawString("" + (c + 1), xr + 1, yr + 8);
							}
							if (g != null) {
								g.setColor(Color.BLACK);
							}
							xr += cardWidth / 5;
						}

						if (g != null) {
							g.setFont(fontBold12pt);
						}
						if (g != null) {
							g.drawString("Penalty:_________", xOffset2 + (cardWidth / 10),
									yr + (cardHeight / 6) + rowHeight + 5);
						}

						// timechecker signature at the bottom of the card
						if (g != null) {
							g.setFont(fontBold12pt);
						}
						if (g != null) {
							g.drawString("Official Timechecker:__________", xOffset2 + (cardWidth / 10),
									yOffset + cardHeight - 15 - yShift);
						}

					}
					return PAGE_EXISTS;
				} catch (final Exception e) {
					JOptionPane.showMessageDialog(MeldeDex.editor(), e.getMessage() + "\n\n" + MeldeDex.stackTraceToString(e),
							"Printing error", JOptionPane.ERROR_MESSAGE);
					return NO_SUCH_PAGE;
				}
			}
		};
		printData(p);
	}

	/**
	 * Print official score cards for every pilot of every group in every round.
	 * Groups are printed in batches of cardsPerPage, one card per group on each
	 * sheet, and a batch takes as many sheets as its largest group has pilots.
	 */

	public static void printOfficialScoreCardsAllPilots(final int cardsPerPage) {

		/**
		 * Draws the score cards on a printable surface.
		 */
		class OfficialScoreCardsPrintable implements Printable {
			/** All groups of all rounds, in print order. */
			private ArrayList<CompetitorGroup> groupsList = new ArrayList<CompetitorGroup>();
			private ArrayList<Integer> pagesPerBatch = new ArrayList<Integer>();
			private int totalPageCount = 0;

			/**
			 * The groups and page counts are fixed here, when the printable is built, before any
			 * dialog is shown.
			 */
			OfficialScoreCardsPrintable(final int cardsPerPage) {
				// collect groups 1..n of each round
				final int roundCount = MeldeDex.editor().getCompetition().getNumberOfRounds();
				for (int roundIndex = 0; roundIndex < roundCount; roundIndex++) {
					final int nGroupsInRound = MeldeDex.editor().getCompetition().getGroupCount(roundIndex);
					for (int groupN = 1; groupN <= nGroupsInRound; groupN++) {
						// Groups are listed round by round, and by group number within a round, so
						// one batch can mix the last groups of a round with the first of the next.
						groupsList.add(new CompetitorGroup(MeldeDex.editor().getCompetition(), groupN, roundIndex, true));
					}
				}

				// break the groups up into batches to count the pages
				int groupIndex = 0;
				while (groupIndex < groupsList.size()) {
					// the largest group of the batch sets its page count
					int maxPilotCount = 0;
					for (int cardIndex = 0; (cardIndex < cardsPerPage)
							&& (groupIndex < groupsList.size()); cardIndex++, groupIndex++) {
						final int groupSize = groupsList.get(groupIndex).getCompetitorCount();
						if (groupSize > maxPilotCount) {
							maxPilotCount = groupSize;
						}
					}

					// Groups of sizes 5, 6, 4, 6 and 3 at 4 cards per sheet form batches of 6 and
					// 3 sheets, 9 pages in all. Sheet k of a batch holds the k-th pilot of each of
					// its groups.
					pagesPerBatch.add(maxPilotCount);
					totalPageCount += maxPilotCount;
				}
			}

			@Override
			public synchronized int print(final Graphics g, final PageFormat pf, final int page) throws PrinterException {
				try {
					if (page >= totalPageCount) {
						return NO_SUCH_PAGE;
					}
					final int width = (int) pf.getImageableWidth();
					final int height = (int) pf.getImageableHeight();
					final Graphics2D g2d = (Graphics2D) g;
					if (g != null) {
						g2d.translate(pf.getImageableX(), pf.getImageableY());
					}
					final Font font = fontPlain12pt;
					final int rowHeight = (int) (font.getSize2D() * 1.2f);
					int nCols = 2;
					int nRows = cardsPerPage / 2;
					if (cardsPerPage == 2) {
						nCols = 1;
						nRows = 2;
					}
					final int cardWidth = width / nCols;
					final int cardHeight = height / nRows;
					int xr, yr;
					// which batch of groups is on this page?
					int nPages = 0;
					int batchIndex;
					// Page 7 in that example: the running sum passes 7 in batch 1, so nPages falls
					// back to 6 and the pilot index is 1. A batch of empty groups adds 0 and is
					// passed over.
					for (batchIndex = 0; batchIndex < pagesPerBatch.size(); batchIndex++) {
						nPages += pagesPerBatch.get(batchIndex);

						if (nPages > page) {
							nPages -= pagesPerBatch.get(batchIndex);
							break;
						}

					}

					final int pilotIndex = page - nPages;
					// print the cards on this page, one per group of the batch
					int groupIndex = batchIndex * cardsPerPage;
					// The batch's groups start at batchIndex * cardsPerPage, the same slicing the
					// constructor used.
					for (int card = 0; (card < cardsPerPage) && (groupIndex < groupsList.size()); card++, groupIndex++) {
						// rotate the paper 180 degrees at the halfway point
						if (card == cardsPerPage / 2)
						{
							// Same half-sheet rotation as on the other cards, applied even after
							// empty cards so the positions stay fixed.
							if ((cardsPerPage > 2) && (g != null)) {
								g2d.translate(cardWidth * nCols, cardHeight * nRows);
								g2d.rotate(Math.PI);
							}
						}

						final int row = card % nRows;
						final int xOffset = 0;
						int yOffset = row * cardHeight;

						// A group with fewer pilots than the largest in its batch leaves this card
						// empty, with no outline. The rotation above still happens, so the
						// following cards keep their places.
						if (pilotIndex < groupsList.get(groupIndex).getCompetitorCount()) {
							if (g != null) {
								g.drawRect(xOffset + 1, yOffset + 4, cardWidth - 5, cardHeight - 8);
							} // Scorecard outline
							final int xOffset2 = xOffset + 20;
							final int yShift = (cardHeight / 5) - 35;
							yOffset += (yShift > 0) ? yShift : 0;
							String compName = MeldeDex.editor().getCompetition().getCompetitionName();
							float fontSize = fontPlain8pt.getSize2D();
							if (compName == null) {
								compName = "";
							} else if (compName.length() * fontSize > 2 * cardWidth / 1.1) {
								final int nChars = (int) (2 * cardWidth / 1.1 / fontSize);
								compName = compName.substring(0, nChars) + "...";
							}
							final String groupString = groupsList.get(groupIndex).getGroupName();
							final Competitor pilot = groupsList.get(groupIndex).getCompetitor(pilotIndex);
							final String name = pilot.getFullName();
							final int roundIx = groupsList.get(groupIndex).getRoundIndex();

							String task = MeldeDex.editor().getCompetition().getRoundTask(roundIx).getDescription();

							MeldeDex.editor().getCompetition().getRoundTask(roundIx).getScoreCardTextTips();
							// draw text
							if (g != null) {
								g.setFont(fontBold8pt);
							}
							if (g != null) {
								g.setColor(Color.GRAY);
							}
							if (g != null) {
								g.drawString(compName, xOffset2 + (cardWidth / 10),
										yOffset + 15 - ((yShift > 0) ? yShift : 0));
							}
							if (g != null) {
								g.setColor(Color.BLACK);
							}
							if (g != null) {
								g.setFont(fontUnderlinedBold12pt);
							}
							if (g != null) {
								g.drawString(name, xOffset2 + (cardWidth / 10), yOffset + 15 + rowHeight * 1);
							} // pilot name
							if (g != null) {
								g.setFont(fontBold12pt);
							}
							if (g != null) {
								g.drawString("Round:  " + (roundIx + 1), xOffset2 + (cardWidth / 10),
										yOffset + 20 + rowHeight * 2);
							}
							if (g != null) {
								g.drawString("Group:  " + groupString, xOffset2 + (cardWidth / 2),
										yOffset + 20 + rowHeight * 2);
							}

							if (g != null) {
								g.setFont(fontPlain8pt);
							}
							// shorten task descriptions that don't fit on the card
							fontSize = fontPlain8pt.getSize2D();
							if (task.length() * fontSize > 2 * cardWidth / 1.1) {
								final int nChars = (int) (2 * cardWidth / 1.1 / fontSize);
								task = task.substring(0, nChars) + "...";
							}
							if (g != null) {
								g.drawString(task, xOffset2 + (cardWidth / 10), yOffset + 20 + rowHeight * 3);
							}

							// grid of 8 numbered boxes, 4 per row
							xr = xOffset2 + (cardWidth / 10);
							// The first box row lands rowHeight * 5 - 3 = 67 points below yOffset,
							// as on the pilot cards.
							yr = yOffset + (rowHeight * 5) - (cardHeight / 6) + 0;
							for (int c = 0; c < 8; c++) {
								if (((c & 3)) == 0) {
									xr = xOffset2 + (cardWidth / 10);
									yr += (cardHeight / 6) - 3;
								}
								if (g != null) {
									g.drawRect(xr, yr, cardWidth / 5, (cardHeight / 6) - 3);
									if (g != null) {
										g.setFont(fontPlain8pt);
									}
									if (g != null) {
										g.setColor(Color.GRAY);
									}
									if (g != null) {
										g.drawString("" + (c + 1), xr + 1, yr + 8);
									}
									if (g != null) {
										g.setColor(Color.BLACK);
									}
								}
								xr += cardWidth / 5;
							}

							if (g != null) {
								g.setFont(fontBold12pt);
								g.drawString("Penalty:_________", xOffset2 + (cardWidth / 10),
										yr + (cardHeight / 6) + rowHeight + 5);
							}

							// timechecker signature at the bottom of the card
							if (g != null) {
								g.setFont(fontBold12pt);
							}
							if (g != null) {
								g.drawString("Official Timechecker:__________", xOffset2 + (cardWidth / 10),
										yOffset + cardHeight - 15 - yShift);
							}
						}

					}
					return PAGE_EXISTS;
				} catch (final Exception e) {
					JOptionPane.showMessageDialog(MeldeDex.editor(), e.getMessage() + "\n\n" + MeldeDex.stackTraceToString(e),
							"Printing error", JOptionPane.ERROR_MESSAGE);
					return NO_SUCH_PAGE;
				}
			}
		}
		printData(new OfficialScoreCardsPrintable(cardsPerPage));
	}

	/**
	 * Print a bib number for each pilot with the pilot's name above it, as
	 * large as possible on a sheet of paper.
	 */
	public static void printBibNumbersFullPage() {

		/**
		 * Draws one bib per page.
		 */
		final Printable p = new Printable() {
			@Override
			public synchronized int print(final Graphics g, final PageFormat pf, final int page) throws PrinterException {
				try {
					final int pageCount = MeldeDex.editor().getCompetition().getCompetitorCount();
					if (page >= pageCount) {
						return NO_SUCH_PAGE;
					}
					// The counting pass needs no layout, since each pilot has exactly one page.
					if (g == null) {
						return PAGE_EXISTS;
					}
					final Graphics2D g2d = (Graphics2D) g;
					final int pageHeight = (int) pf.getImageableHeight();
					final int pageWidth = (int) pf.getImageableWidth();
					g2d.translate(pf.getImageableX(), pf.getImageableY());
					// Sizes follow the page. With a 720-point imageable height the name is 72
					// points, the number 600 and the competition name 28. An unknown font family
					// falls back to the Dialog font.
					Font nameFont = new Font("Arial Black", Font.BOLD, pageHeight / 10);
					FontRenderContext frc = g2d.getFontRenderContext();
					String text = MeldeDex.editor().getCompetition().getCompetitor(page).getFullName();
					TextLayout layout = new TextLayout(text, nameFont, frc);

					int nameWidth = (int) layout.getBounds().getWidth();
					int nameHeight = (int) layout.getBounds().getHeight();
					// Centered on the visible bounds of the text.
					final int nameX = (pageWidth / 2) - (nameWidth / 2);
					final int nameY = nameHeight + (pageHeight / 25);
					g.setFont(nameFont);
					// draw pilot name at top of page
					g.drawString(text, nameX, nameY);

					final int fontSize = 5 * pageHeight / 6;
					Font numberFont = new Font("Arial Black", Font.BOLD, fontSize);
					// The bib number is the pilot's position in the competitor list plus one, so
					// reordering the list changes the numbers.
					text = String.valueOf(page + 1);
					layout = new TextLayout(text, numberFont, frc);

					final int numberWidth = (int) layout.getBounds().getWidth();
					final int numberHeight = (int) layout.getBounds().getHeight();
					int numberX = (pageWidth / 2) - (numberWidth / 2);
					// numbers starting with 1 are shifted left to look centered
					if (text.startsWith("1")) {
						// At 600 points this moves the number 75 points left.
						numberX -= fontSize / 8;
					}
					final int numberY = nameY + numberHeight + (pageHeight / 25);
					g.setFont(numberFont);
					// draw the bib number below the name
					g.drawString(text, numberX, numberY);

					nameFont = new Font("Arial Black", Font.BOLD, pageHeight / 25);
					text = MeldeDex.editor().getCompetition().getCompetitionName();

					if (text != null && text.length() > 0) {
						layout = new TextLayout(text, nameFont, frc);
						nameWidth = (int) layout.getBounds().getWidth();
						nameHeight = (int) layout.getBounds().getHeight();
						final int nameX2 = (pageWidth / 2) - (nameWidth / 2);
						final int nameY2 = numberY + nameHeight + (pageHeight / 20);
						g.setFont(nameFont);
						// draw competition name at bottom of page
						g.drawString(text, nameX2, nameY2);
					}

					return PAGE_EXISTS;
				} catch (final Exception e) {
					JOptionPane.showMessageDialog(MeldeDex.editor(), e.getMessage() + "\n\n" + MeldeDex.stackTraceToString(e),
							"Printing error", JOptionPane.ERROR_MESSAGE);
					return NO_SUCH_PAGE;
				}
			}
		};
		printData(p);
	}

	/**
	 * Print a bib number for each pilot with the pilot's name above it, twice
	 * on a sheet of paper, one on each half.
	 */
	public static void printBibNumbersHalfPage() {

		/**
		 * Draws two copies of one bib per page.
		 */
		final Printable p = new Printable() {
			@Override
			public synchronized int print(final Graphics g, final PageFormat pf, final int page) throws PrinterException {
				try {
					final int pageCount = MeldeDex.editor().getCompetition().getCompetitorCount();
					if (page >= pageCount) {
						return NO_SUCH_PAGE;
					}
					if (g == null) {
						return PAGE_EXISTS;
					}
					final Graphics2D g2d = (Graphics2D) g;
					// All sizes come from half the imageable height, so each copy fits its half.
					final int pageHeight = (int) pf.getImageableHeight() / 2;
					final int pageWidth = (int) pf.getImageableWidth();
					g2d.translate(pf.getImageableX(), pf.getImageableY());
					// The first copy starts a twentieth of a half page higher. The offset then
					// grows by 1.2 half pages, so with 360-point halves the copies use offsets -18
					// and 414.
					int offsetY = -pageHeight / 20;
					for (int i = 0; i < 2; i++) // one copy on each half of the page
					{
						Font nameFont = new Font("Arial Black", Font.BOLD, pageHeight / 10);
						FontRenderContext frc = g2d.getFontRenderContext();
						String text = MeldeDex.editor().getCompetition().getCompetitor(page).getFullName();
						TextLayout layout = new TextLayout(text, nameFont, frc);

						int nameWidth = (int) layout.getBounds().getWidth();
						int nameHeight = (int) layout.getBounds().getHeight();
						final int nameX = (pageWidth / 2) - (nameWidth / 2);
						final int nameY = offsetY + nameHeight + (pageHeight / 25);
						g.setFont(nameFont);
						// draw pilot name at top of the half page
						g.drawString(text, nameX, nameY);

						final int fontSize = 5 * pageHeight / 6;
						Font numberFont = new Font("Arial Black", Font.BOLD, fontSize);
						text = String.valueOf(page + 1);
						layout = new TextLayout(text, numberFont, frc);

						final int numberWidth = (int) layout.getBounds().getWidth();
						final int numberHeight = (int) layout.getBounds().getHeight();
						int numberX = (pageWidth / 2) - (numberWidth / 2);
						// numbers starting with 1 are shifted left to look centered
						if (text.startsWith("1")) {
							numberX -= fontSize / 8;
						}
						final int numberY = nameY + numberHeight + (pageHeight / 25);
						g.setFont(numberFont);
						// draw the bib number below the name
						g.drawString(text, numberX, numberY);

						nameFont = new Font("Arial Black", Font.BOLD, pageHeight / 25);
						text = MeldeDex.editor().getCompetition().getCompetitionName();

						if (text != null && text.length() > 0) {
							layout = new TextLayout(text, nameFont, frc);
							nameWidth = (int) layout.getBounds().getWidth();
							nameHeight = (int) layout.getBounds().getHeight();
							final int nameX2 = (pageWidth / 2) - (nameWidth / 2);
							final int nameY2 = numberY + nameHeight + (pageHeight / 25);
							g.setFont(nameFont);
							// draw competition name at bottom of the half page
							g.drawString(text, nameX2, nameY2);
						}
						offsetY += 12 * pageHeight / 10;
					}
					// In the translated coordinates this line lies at the middle of the imageable
					// area.
					g.drawLine(0, pageHeight, pageWidth, pageHeight); // cut guide in
																		// the
																		// center
																		// of
																		// paper
					return PAGE_EXISTS;
				} catch (final Exception e) {
					JOptionPane.showMessageDialog(MeldeDex.editor(), e.getMessage() + "\n\n" + MeldeDex.stackTraceToString(e),
							"Printing error", JOptionPane.ERROR_MESSAGE);
					return NO_SUCH_PAGE;
				}
			}
		};
		printData(p);
	}

	/**
	 * <P>
	 * Print the start list, either all rounds or only the given round number
	 * (1-based) when it is greater than 0.
	 * </P>
	 *
	 */
	public static void printStartList(final int printThisRoundNumber) {
		/**
		 * Draws the start list on a printable surface.
		 */
		class StartListPrintable implements Printable {
			@Override
			public synchronized int print(final Graphics g, final PageFormat pf, final int page) throws PrinterException {
				try {
					final Graphics2D g2d = (Graphics2D) g;
					if (g != null) {
						g2d.translate(pf.getImageableX(), pf.getImageableY());
					}
					final int width = (int) pf.getImageableWidth();
					final int height = (int) pf.getImageableHeight();
					final float fontSize = fontPlain10pt.getSize2D();
					Font font = fontPlain10pt;
					final int rowHeight = (int) (fontSize * 1.1f);
					final float topMargin = 10f;
					final float bottomMargin = 10f;
					final float y0 = topMargin + rowHeight;
					final float x0 = 20f;// leftMargin;
					float x, y = y0;
					final int colCount = MeldeDex.editor().getStartListPane().getTableModel().getColumnCount();
					// The table gets the width between the two 20-point margins: 500 points over 5
					// columns gives 100 points each.
					final int colWidth = (int) ((width - 2 * x0) / colCount);
					// row data
					String s;
					// Now we work row by row
					int rowIx;
					int row0; // first row on this page
					int pageCount = 0;
					int roundIndex = -1; // index of the round being printed
					int groupNumber = 0;
					int nGroups = 0;
					final Competition competition = MeldeDex.editor().getCompetition();
					rowIx = 0;
					pageCount = 0;
					while (true) {
						// print competition name as text at top of first page
						if (((pageCount == 0) && (competition.getCompetitionName() != null))
								&& (competition.getCompetitionName().length() > 0)) {
							{
								if ((page == 0) && (g != null)) {
									g.setFont(fontBold10pt);
									g.drawString(competition.getCompetitionName(), 20,
											(int) y);
								}
							}
							y += rowHeight + 5;
						}

						row0 = rowIx;
						while (rowIx < MeldeDex.editor().getStartListPane().getTableModel().getRowCount()) {
							// check if we're beyond the available space on
							// page-Y
							if (y >= height - bottomMargin) // beyond printable
															// height?
							{
								y = y0;
								break; // move onto printing on next page
							}
							x = x0;
							for (int colIx = 0; colIx < colCount; colIx++)
							{
								{
									s = (String) MeldeDex.editor().getStartListPane().getTableModel().getValueAt(rowIx, colIx);
									if (s == null) {
										s = "";
									}
									if (s.startsWith("_ ")) {
										{
											// round title row
											s = s.substring(2);
											font = fontBold10pt;
											groupNumber = 0;
											// roundIndex starts at -1, so after a round title it
											// is that round's 0-based index. Rows before the first
											// title are always printed.
											roundIndex++;
											if (roundIndex >= 0) {
												if ((printThisRoundNumber > 0) && (roundIndex + 1 != printThisRoundNumber)) {
													// Leaving the column loop skips the row, and the
													// check after the loop then gives it no vertical
													// space.
													break;
												} // skip rounds not being printed
											}
											// vertical gap before the round
											y += 5;

											// get max group size for the
											// groups in the first table row
											int groupSize = 0;
											// Only the groups of the first table row are measured:
											// with 4 columns and 6 groups, groups 1 to 4.
											nGroups = competition.getGroupCount(roundIndex);
											for (int groupN = 1; (groupN <= colCount)
													&& (groupN <= nGroups); groupN++) {
												final CompetitorGroup aGroup = new CompetitorGroup(competition, groupN,
														roundIndex, false);
												if (aGroup.getCompetitorCount() > groupSize) {
													groupSize = aGroup.getCompetitorCount();
												}
											}

											// pilots plus round title, group
											// title and gap rows
											int n = groupSize + 1 + 2;
											// not enough room left? start the
											// round on the next page
											if (y + n * rowHeight + 5 >= height - bottomMargin) {
												// Setting y to height makes the bottom-of-page test
												// at the top of the row loop fire on the next pass.
												// The two decrements undo this row's counts, so the
												// same round title row is handled again at the top
												// of the next page.
												y = height;
												rowIx--;
												roundIndex--;
												break;
											}

										}
									} else {
										if (roundIndex >= 0) {
											if ((printThisRoundNumber > 0) && (roundIndex + 1 != printThisRoundNumber)) {
												break;
											} // skip rounds not being printed
										}
										if (s.startsWith("_____")) {
											{
												// group title row
												s = s.substring(4);
												font = fontBold10pt;
												groupNumber++;
												// Only the title cell in the first column checks the
												// room, so all groups of a table row go to the same
												// page.
												if (colIx == 0) {
													y += 5;

													// max size of the groups
													// in this table row
													int groupSize = 0;
													// These are the groups of this table row: with 4
													// columns, the title row that starts group 5
													// measures groups 5 to 8, or up to nGroups.
													for (int groupN = groupNumber; (groupN < groupNumber + colCount)
															&& (groupN <= nGroups); groupN++) {
														final CompetitorGroup aGroup = new CompetitorGroup(competition, groupN,
																roundIndex, false);
														if (aGroup.getCompetitorCount() > groupSize) {
															groupSize = aGroup.getCompetitorCount();
														}
													}
													// plus one for the group
													// title row
													int n = groupSize + 1;
													// not enough room left?
													// start the groups on the
													// next page
													if (y + n * rowHeight >= height - bottomMargin) {
														// Same page break as for a round title: the
														// decrements bring back this group title row and its
														// group number on the next page.
														y = height;
														rowIx--;
														groupNumber--;
														break;
													}
												}
											}
										} else {
											font = fontPlain10pt;
											// 2 * colWidth / fontSize is the character capacity: a
											// 100-point column takes 20 characters, and longer
											// names get 19 plus "...".
											if (s.length() > 2.0 * colWidth / fontSize) {
												s = s.substring(0, (int) (2.0 * colWidth / fontSize - 0.5)) + "...";
											}
										}
									}
									if ((pageCount == page) && (g != null)) {
										g.setFont(font);
										g.drawString(s, (int) x, (int) y);
									}
								}
								x = x + colWidth;
							} // of loop through columns
							// Rows of a round that is not printed take no vertical space.
							if ((roundIndex < 0) || (printThisRoundNumber <= 0)
									|| (roundIndex + 1 == printThisRoundNumber)) {
								y += rowHeight;
							}
							rowIx++;
						} // of loop through rows

						if (pageCount == page) {
							return PAGE_EXISTS;
						}
						if (rowIx >= MeldeDex.editor().getStartListPane().getTableModel().getRowCount()) {
							return NO_SUCH_PAGE;
						}
						pageCount++;
					}

				} catch (final Exception e) {
					JOptionPane.showMessageDialog(MeldeDex.editor(), e.getMessage() + "\n\n" + MeldeDex.stackTraceToString(e),
							"Printing error", JOptionPane.ERROR_MESSAGE);
					return NO_SUCH_PAGE;
				}
			}
		}
		// sort the start list for printing and restore it afterwards
		if (printThisRoundNumber <= 0) {
			((StartListPane) MeldeDex.editor().getStartListPane()).sortGroups(1);
		} else {
			((StartListPane) MeldeDex.editor().getStartListPane()).sortGroups(3);
		}
		// printData returns only after the job is sent or a dialog is cancelled, so the next line
		// restores the order in every case.
		printData(new StartListPrintable());
		((StartListPane) MeldeDex.editor().getStartListPane()).sortGroups(1);
	}

	/**
	 * <P>
	 * Print the scores of the selected round, group by group.
	 * </P>
	 *
	 */
	public static void printSelectedRoundScores() {
		/**
		 * Draws the round scores on a printable surface.
		 */
		class RoundScoresPrintable implements Printable {
			@Override
			public synchronized int print(final Graphics g, final PageFormat pf, final int page) throws PrinterException {
				try {
					final Graphics2D g2d = (Graphics2D) g;
					if (g != null) {
						g2d.translate(pf.getImageableX(), pf.getImageableY());
					}
					final int width = (int) pf.getImageableWidth();
					final int height = (int) pf.getImageableHeight();
					final float fontSize = fontPlain10pt.getSize2D();
					Font font = fontPlain10pt;
					final int rowHeight = (int) (fontSize * 1.1f);
					final float topMargin = 10f;
					final float bottomMargin = 10f;
					final float y0 = topMargin + rowHeight;
					final float x0 = 20f;// leftMargin;
					float x, y = y0;
					final Competition competition = MeldeDex.editor().getCompetition();
					int groupNumber = 0;
					// the last column of the times table is not printed
					final int colCount = MeldeDex.editor().getTimesPane().getTableModel().getColumnCount() - 1;
					final int colWidth = 40;
					final int nameWidth = 80; // extra width of the name column
					int colIx;
					String s;
					int rowIx;
					int pageCount = 0;
					int row0; // first row on this page

					rowIx = 0;
					pageCount = 0;
					while (true) {
						// print competition name as text at top of first page
						if (((pageCount == 0) && (competition.getCompetitionName() != null))
								&& (competition.getCompetitionName().length() > 0)) {
							{
								if ((page == 0) && (g != null)) {
									g.setFont(fontBold10pt);
									g.drawString(competition.getCompetitionName(), 20,
											(int) y);
								}
							}
							y += rowHeight + 10;
						}

						// round number and task
						if ((page == 0) && (g != null)) {
							g.setFont(fontBold10pt);
							g.drawString(String.format("Round %s - %s", competition.getSelectedRoundIndex() + 1,
									competition.getSelectedTask().getDescription()), 20, (int) y);
						}
						y += rowHeight + 10;

						row0 = rowIx;
						int nameRow = 0;
						while (rowIx < MeldeDex.editor().getTimesPane().getTableModel().getRowCount()) // until all rows are done...
						{
							// check if we're at the end of the page-Y
							if (y >= height - bottomMargin) {
								y = y0;
								break; // continue on the next page
							}

							x = x0;
							// now work across columns
							for (colIx = 0; colIx < colCount; colIx++) {
								// Cells must be non-null Strings here; anything else ends the
								// print through the catch below.
								s = (String) MeldeDex.editor().getTimesPane().getTableModel().getValueAt(rowIx, colIx);
								// group header row
								if (s.startsWith("#####")) {
									font = fontBold10pt;
									// The first three characters of the marker are dropped and any
									// remaining '#' become spaces.
									s = s.substring(3);
									s = s.replaceAll("#", " ");
									if (colIx == 0) {
										// The gap and the group count happen once per header row,
										// in column 0.
										y += 5; // gap above the group
										groupNumber++;
									}
									// The whole group, its pilots plus the header row, stays on
									// one page when the space allows. The test runs in every
									// column but can only break in column 0, since y does not
									// change in between.
									int n = new CompetitorGroup(competition, groupNumber,
											competition.getSelectedRoundIndex(), false).getCompetitorCount();
									n++;
									// not enough room left for the group?
									// start it on the next page
									if (y + n * rowHeight >= height - bottomMargin) {
										// Forces a page break before the next row. The decrements
										// bring this header row back and undo its group count, so
										// the group starts at the top of the next page.
										y = height;
										rowIx--;
										groupNumber--;
										break;
									}
									// show the first word of the column name
									if (colIx > 0) {
										// Header cells after the first show the first word of
										// their column name.
										s = MeldeDex.editor().getTimesPane().getTableModel()
												.getColumnName(colIx);
										s = s.split("\\s+")[0];
									}
									// Rules are drawn at even distances from this row, so under
									// the header and under the 2nd, 4th and later pilots of each
									// group.
									nameRow = rowIx;
								} else {
									font = fontPlain10pt;
									if (colIx == 0) {
										// 2 * (40 + 80) / 10 = 24 characters; longer names get 23
										// plus "...".
										final double maxCharWidth = 2.0 * (colWidth + nameWidth) / fontSize;
										if (s.length() > maxCharWidth) {
											s = s.substring(0, (int) (maxCharWidth - 0.5)) + "...";
										}
									}
								}
								if ((pageCount == page) && (g != null)) {
									g.setFont(font);
									g.drawString(s, (int) x, (int) y);
								}
								x += colWidth;
								if (colIx == 0) {
									x += nameWidth;
								}

							} // of loop through columns

							// line below every second row after the group
							// header
							if ((rowIx - nameRow) % 2 == 0) {
								if ((pageCount == page) && (g != null)) {
									// A 1-point bar from the left margin to the end of the last
									// column.
									g.fillRect((int) (x0), (int) y + 2, (int) (x - x0), 1);
								}
								y += 2;
							}
							y += rowHeight;// to next row in the data
							rowIx++;
						}

						if (pageCount == page) {
							return PAGE_EXISTS;
						}
						if (rowIx >= MeldeDex.editor().getTimesPane().getTableModel().getRowCount()) {
							return NO_SUCH_PAGE;
						}
						pageCount++;
					}
				} catch (final Exception e) {
					JOptionPane.showMessageDialog(MeldeDex.editor(), e.getMessage() + "\n\n" + MeldeDex.stackTraceToString(e),
							"Printing error", JOptionPane.ERROR_MESSAGE);
					return NO_SUCH_PAGE;
				}
			}
		}
		// sort the round scores for printing and restore them afterwards
		((RoundScoresPane) MeldeDex.editor().getTimesPane()).sortGroups(4);
		// As with the start list, printData has finished when the next line restores the order.
		printData(new RoundScoresPrintable());
		((RoundScoresPane) MeldeDex.editor().getTimesPane()).sortGroups(0);
	}

	/**
	 * <P>
	 * Print an entry sheet for the selected round with empty cells for the
	 * score keepers to fill in.
	 * </P>
	 *
	 */
	public static void printScoreKeeperEntrySheet() {
		/**
		 * Draws the entry sheet on a printable surface.
		 */
		class ScoreKeeperEntrySheetPrintable implements Printable {
			@Override
			public synchronized int print(final Graphics g, final PageFormat pf, final int page) throws PrinterException {
				try {
					final Graphics2D g2d = (Graphics2D) g;
					if (g != null) {
						g2d.translate(pf.getImageableX(), pf.getImageableY());
					}
					final int width = (int) pf.getImageableWidth();
					final int height = (int) pf.getImageableHeight();
					final float fontSize = fontPlain10pt.getSize2D();
					Font font = fontPlain10pt;
					// Rows here are 15 points, against 11 in the printed lists.
					final int rowHeight = (int) (fontSize * 1.5f);
					final float topMargin = 10f;
					final float bottomMargin = 10f;
					final float y0 = topMargin + rowHeight;
					final float x0 = 20f;// leftMargin;
					float x, y = y0;
					final Competition competition = MeldeDex.editor().getCompetition();
					int groupNumber = 0;
					// the last column of the times table is not printed
					final int colCount = MeldeDex.editor().getTimesPane().getTableModel().getColumnCount() - 1;
					final int colWidth = 50;
					final int nameWidth = 80; // extra width of the name column
					int colIx;
					String s;
					int rowIx;
					int pageCount = 0;
					int row0; // first row on this page

					rowIx = 0;
					pageCount = 0;
					while (true) {
						// print competition name as text at top of first page
						if (((pageCount == 0) && (competition.getCompetitionName() != null))
								&& (competition.getCompetitionName().length() > 0)) {
							{
								if ((page == 0) && (g != null)) {
									g.setFont(fontBold10pt);
									g.drawString(competition.getCompetitionName(), 20,
											(int) y);
								}
							}
							y += rowHeight + 10;
						}

						// round number and task
						if ((page == 0) && (g != null)) {
							g.setFont(fontBold10pt);
							g.drawString(String.format("Round %s - %s", competition.getSelectedRoundIndex() + 1,
									competition.getSelectedTask().getDescription()), 20, (int) y);
						}
						y += rowHeight + 10;

						row0 = rowIx;
						int nameRow = 0;
						while (rowIx < MeldeDex.editor().getTimesPane().getTableModel().getRowCount()) // until all rows are done...
						{
							// check if we're at the end of the page-Y
							if (y >= height - bottomMargin) {
								y = y0;
								break; // continue on the next page
							}

							x = x0;
							// now work across columns
							float y1 = (float) (y - rowHeight + 3);
							for (colIx = 0; colIx < colCount; colIx++) {
								s = (String) MeldeDex.editor().getTimesPane().getTableModel().getValueAt(rowIx, colIx);
								// Only the first word of the column name is compared below.
								// Skipped columns take no width either.
								final String colTitle = MeldeDex.editor().getTimesPane().getTableModel()
										.getColumnName(colIx).split("\\s+")[0];
								// score, total and launch columns are left off
								// the entry sheet
								if (!colTitle.equals("Score") && !colTitle.equals("Total")
										&& !colTitle.equals("Launch")) {
									// group header row
									if (s.startsWith("#####")) {
										font = fontBold10pt;
										s = s.substring(3);
										s = s.replaceAll("#", " ");
										if (colIx == 0) {
											y += 5; // gap above the group
											y1 += 5;
											groupNumber++;
										}
										int n = new CompetitorGroup(competition, groupNumber,
												competition.getSelectedRoundIndex(), false).getCompetitorCount();
										n++;
										// not enough room left for the group?
										// start it on the next page
										if (y + n * rowHeight >= height - bottomMargin) {
											y = height;
											rowIx--;
											groupNumber--;
											break;
										}
										// show the first word of the column name
										if (colIx > 0) {
											s = MeldeDex.editor().getTimesPane().getTableModel()
													.getColumnName(colIx);
											s = s.split("\\s+")[0];
										}
										nameRow = rowIx;
									} else {
										font = fontPlain10pt;
										if (colIx == 0) {
											// 2 * (50 + 80) / 10 = 26 characters; longer names get
											// 25 plus "...".
											final double maxCharWidth = 2.0 * (colWidth + nameWidth) / fontSize;
											if (s.length() > maxCharWidth) {
												s = s.substring(0, (int) (maxCharWidth - 0.5)) + "...";
											}
										} else {
											s = "";
										} // empty cells to be filled in by hand
									}

									if ((pageCount == page) && (g != null)) {
										g.setFont(font);
										g.drawString(s, (int) x, (int) y);
										// Every printed column but the first gets a separator 4
										// points left of its text.
										if (x > x0) {
											g.drawLine((int) (x - 4), (int) y1, (int) (x - 4),
													(int) y + 4);
										}
									}
									x += colWidth;
									if (colIx == 0) {
										x += nameWidth;
									}
								}
							} // of loop through columns

							// line below each row
							if ((pageCount == page) && (g != null)) {
								// x ends after the last printed column, so the rule spans only
								// printed columns.
								g.fillRect((int) (x0), (int) y + 4, (int) (x - x0), 1);
							}

							y += 2;
							y += rowHeight;// to next row in the data
							rowIx++;
						}

						if (pageCount == page) {
							return PAGE_EXISTS;
						}
						if (rowIx >= MeldeDex.editor().getTimesPane().getTableModel().getRowCount()) {
							return NO_SUCH_PAGE;
						}
						pageCount++;
					}
				} catch (final Exception e) {
					JOptionPane.showMessageDialog(MeldeDex.editor(), e.getMessage() + "\n\n" + MeldeDex.stackTraceToString(e),
							"Printing error", JOptionPane.ERROR_MESSAGE);
					return NO_SUCH_PAGE;
				}
			}
		}
		MeldeDex.editor().getStartListPane().getTableModel().fireTableStructureChanged();
		printData(new ScoreKeeperEntrySheetPrintable());
	}
}
