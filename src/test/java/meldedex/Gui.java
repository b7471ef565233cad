package meldedex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/**
 * Test helper: starts the program as main does, runs a job on the event thread
 * and answers the modal dialogs that it opens.
 */
class Gui {

	/** Starts the program as main does, with a new F3K contest. */
	static MeldeDex start(String... args) throws Exception {
		// Windows left by an earlier test are disposed, so title lookups cannot find a stale
		// dialog.
		for (Window w : Window.getWindows()) {
			onEdt(w::dispose);
		}
		MeldeDex.main(args);
		idle();
		return MeldeDex.editor;
	}

	/** Runs a job on the event thread without waiting: it may open a modal dialog. */
	static void later(Runnable job) {
		// Use this when the job may open a modal dialog: invokeAndWait would not return until that
		// dialog closed.
		SwingUtilities.invokeLater(job);
	}

	static void onEdt(Runnable job) throws Exception {
		SwingUtilities.invokeAndWait(job);
	}

	static <T> T onEdt(Callable<T> job) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		// Exceptions from the job, runtime ones included, are caught on the event thread and
		// rethrown on the calling thread.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(job.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) throw error.get();
		return result.get();
	}

	/** The text of a file the program wrote. */
	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** Waits until the event thread has handled what is queued. */
	static void idle() throws Exception {
		// The first empty job waits for what is queued, and the second for what those jobs posted
		// in turn. A modal dialog keeps pumping events, so this also returns while such a dialog
		// shows.
		onEdt(() -> { });
		onEdt(() -> { });
	}

	/** Selects the tab with the title, as a user clicks it. */
	static void tab(String title) throws Exception {
		onEdt(() -> {
			javax.swing.JTabbedPane tabs = find(MeldeDex.editor.getContentPane(), javax.swing.JTabbedPane.class, null);
			tabs.setSelectedIndex(tabs.indexOfTab(title));
		});
	}

	/** Clicks the menu item reached by its path of names, e.g. "File", "Save as". */
	static void menu(String... path) throws Exception {
		// Matching is by exact text, and the last match in a level wins. A JMenu leads into its
		// popup menu, so the path must end at a plain item or the cast below fails.
		later(() -> {
			MenuElement element = MeldeDex.editor.getJMenuBar();
			for (String name : path) {
				MenuElement next = null;
				for (MenuElement child : element.getSubElements()) {
					if (child instanceof JMenu && ((JMenu) child).getText().equals(name)) {
						next = child;
					} else if (child instanceof JMenuItem && ((JMenuItem) child).getText().equals(name)) {
						next = child;
					}
				}
				if (next == null) throw new AssertionError("No menu item " + name);
				element = next instanceof JMenu ? ((JMenu) next).getPopupMenu() : next;
			}
			((JMenuItem) element).doClick();
		});
		idle();
	}

	/** Right-clicks the row as X11 sends it: the press is the popup trigger, the release is not. */
	static void rightClick(JTable table, int row) throws Exception {
		onEdt(() -> {
			Rectangle cell = table.getCellRect(row, 0, true);
			// The press carries popupTrigger true and the release false, so only a listener that
			// also checks presses opens the popup.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK,
					cell.x + 5, cell.y + 5, 1, true, MouseEvent.BUTTON3));
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, 0, 0, cell.x + 5, cell.y + 5, 1, false,
					MouseEvent.BUTTON3));
		});
	}

	/** Waits for a showing dialog whose title contains the text. */
	static JDialog dialog(String title) throws Exception {
		// 200 tries x 50 ms gives about 10 s before failing.
		for (int i = 0; i < 200; i++) {
			JDialog found = onEdt(() -> showingDialog(title));
			if (found != null) return found;
			Thread.sleep(50);
		}
		throw new AssertionError("No dialog \"" + title + "\"; showing: " + showing());
	}

	static List<String> showing() throws Exception {
		return onEdt(() -> {
			List<String> titles = new ArrayList<>();
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) titles.add(((JDialog) w).getTitle() + ": " + message((JDialog) w));
			}
			return titles;
		});
	}

	/** The showing dialog whose title contains the text, or null; call on the event thread. */
	static JDialog showingDialog(String title) {
		for (Window w : Window.getWindows()) {
			// The title matches by substring; the first showing match in Window.getWindows order
			// is returned.
			if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().contains(title)) return (JDialog) w;
		}
		return null;
	}

	/** Clicks the button with the text in the dialog with the title. */
	static void click(String title, String button) throws Exception {
		JDialog dialog = dialog(title);
		AbstractButton b = onEdt(() -> find(dialog, AbstractButton.class, button));
		if (b == null) throw new AssertionError("No button " + button + " in " + title);
		// The click may open or close a modal dialog, so it is not waited on; idle then lets it
		// settle.
		later(b::doClick);
		idle();
	}

	/** Chooses the file in the file chooser dialog with the title. */
	static void choose(String title, File file) throws Exception {
		JDialog dialog = dialog(title);
		later(() -> {
			JFileChooser chooser = find(dialog, JFileChooser.class, null);
			// approveSelection closes the chooser as its approve button does.
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		idle();
	}

	/** The message of the option pane in the dialog. */
	static String message(JDialog dialog) {
		JOptionPane pane = find(dialog, JOptionPane.class, null);
		return pane == null ? "" : String.valueOf(pane.getMessage());
	}

	@SuppressWarnings("unchecked")
	static <T> T find(Component c, Class<T> type, String text) {
		// The text check casts to AbstractButton, so text must be null for any other type (text
		// field, chooser, option pane, tabbed pane). The search is depth-first and returns the
		// first match.
		if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) return (T) c;
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Waits until no dialog shows, failing with what still shows. */
	static void noDialog() throws Exception {
		// Allows about 5 s (100 x 50 ms) for dialogs to close.
		for (int i = 0; i < 100 && !showing().isEmpty(); i++) Thread.sleep(50);
		if (!showing().isEmpty()) throw new AssertionError("Dialog left open: " + showing());
	}

	/** Six pilots with frequencies and two teams, in two groups, with times in five F3K rounds. */
	static Competition contest() throws Exception {
		// Times are 100 + 10 i - 20 r seconds. Anna (i 0) flies 20 s in round 4, and Finn (i 5)
		// flies 150 s in round 0. Groups alternate 1 and 2 by index. Anna gets a penalty of 100 in
		// round index 2.
		onEdt(() -> {
			Competition c = MeldeDex.editor.getCompetition();
			c.setNumberOfRounds(5);
			String[][] pilots = { { "Anna", "Berg", "1", "Red" }, { "Ben", "Cole", "2", "Red" }, { "Cara", "Dahl", "1", "" },
					{ "Dan", "Eck", "3", "Blue" }, { "Eva", "Falk", "2", "Blue" }, { "Finn", "Gray", "4", "" } };
			for (int i = 0; i < pilots.length; i++) {
				Competitor p = new Competitor(c, pilots[i][0], pilots[i][1]);
				c.addCompetitor(p);
				p.setProperty(Competitor.FREQ1, pilots[i][2]);
				p.setProperty(Competitor.TEAM, pilots[i][3]);
				for (int r = 0; r < 5; r++) {
					p.setGroupNum(r, i % 2 + 1);
					// pilot i flies 100 + 10 i - 20 r seconds in each flight of round r
					for (int f = 0; f < c.getRoundTask(r).getNumFlights(); f++) {
						p.setTaskTime(r, f, 100 + 10 * i - 20 * r);
					}
				}
			}
			c.getCompetitor(0).setPenalty(2, 100);
			// Fires the change event so the panes read the new data.
			MeldeDex.editor.fireChangeEvent();
		});
		return MeldeDex.editor.getCompetition();
	}

	/** Puts a printer stand-in into PrintUtils; it renders each page into an image. */
	static Printer printer() throws Exception {
		Printer printer = new Printer();
		printerJob(printer);
		return printer;
	}

	/** Puts the job into PrintUtils' printerJob field, the one job of the session. */
	static void printerJob(PrinterJob job) throws Exception {
		// Sets the static field printerJob in PrintUtils through reflection, so print calls reach
		// this job.
		Field field = PrintUtils.class.getDeclaredField("printerJob");
		field.setAccessible(true);
		field.set(null, job);
	}

	static class Printer extends PrinterJob {
		Pageable pageable;
		List<BufferedImage> pages = new ArrayList<>();

		@Override public void setPrintable(Printable painter) { }
		@Override public void setPrintable(Printable painter, PageFormat format) { }
		@Override public void setPageable(Pageable document) { pageable = document; }
		@Override public boolean printDialog() { return true; }
		@Override public PageFormat pageDialog(PageFormat page) { return (PageFormat) page.clone(); }
		@Override public PageFormat defaultPage(PageFormat page) { return page; }
		@Override public PageFormat validatePage(PageFormat page) { return page; }
		@Override public void setCopies(int copies) { }
		@Override public int getCopies() { return 1; }
		@Override public String getUserName() { return "test"; }
		@Override public void setJobName(String jobName) { }
		@Override public String getJobName() { return "test"; }
		@Override public void cancel() { }
		@Override public boolean isCancelled() { return false; }

		@Override
		public void print() throws PrinterException {
			// Each print replaces the previous pages. Images are one pixel per page unit,
			// truncated to int.
			pages.clear();
			for (int i = 0; i < pageable.getNumberOfPages(); i++) {
				PageFormat format = pageable.getPageFormat(i);
				BufferedImage image = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB);
				java.awt.Graphics2D g = image.createGraphics();
				g.setColor(java.awt.Color.WHITE);
				g.fillRect(0, 0, image.getWidth(), image.getHeight());
				g.setColor(java.awt.Color.BLACK);
				pageable.getPrintable(i).print(g, format, i);
				g.dispose();
				pages.add(image);
			}
		}

		/** Number of dark pixels on a page. */
		int ink(int page) {
			BufferedImage image = pages.get(page);
			int dark = 0;
			for (int x = 0; x < image.getWidth(); x++)
				for (int y = 0; y < image.getHeight(); y++)
					if ((image.getRGB(x, y) & 0xff) < 128) dark++;
			return dark;
		}
	}
}
