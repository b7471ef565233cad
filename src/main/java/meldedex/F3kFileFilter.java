package meldedex;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter accepting folders and files with one extension.
 */
public class F3kFileFilter extends FileFilter {

	private final String extension;
	private final String description;

	public F3kFileFilter(String extension, String description) {
		this.extension = extension;
		this.description = description;
	}

	@Override
	public boolean accept(File file) {
		return file.isDirectory() || getExtension(file).equalsIgnoreCase(extension);
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * @return the extension of the file name, or "" when it has none
	 */
	public static String getExtension(File file) {
		String name = file.getName();
		int dotPos = name.lastIndexOf('.');
		if (dotPos > 0 && dotPos < name.length() - 1) {
			return name.substring(dotPos + 1);
		}
		return "";
	}
}
