package at.jku.mevss.concurrencyvisualizer.util;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.openide.windows.WindowManager;

import sun.evtracing.processing.io.Compression;

/**
 * Provides utility methods for getting a user selection of one or more trace / contention files.
 * <br>
 * <strong>Note:</strong> In order to use compressed trace / contention files, compression support
 * needs to be available.
 */
public class InputFileUtil {
	
	private static final String TRACING_FILE = ".trc";
	private static final String TRACING_FILE_COMPR = ".trc.lz4";
	private static final String CONTENTIONS_FILE = ".con";
	private static final String CONTENTIONS_FILE_COMPR = ".con.lz4";
	
	private InputFileUtil() {
		// privatized constructor
	}
	
	/**
	 * Shared by all calls and null on first use, which JFileChooser treats as the user's default
	 * directory. Only a valid selection updates it.
	 */
	private static File lastDirectory = null;
	
	/**
	 * Gets the user selected input files.
	 * @return a non-null array of user-selected input files (which is empty if no file was selected or cancelled).
	 */
	public static File[] getInputFiles() {
		JFileChooser chooser = new JFileChooser();
		// restore last directory
		chooser.setCurrentDirectory(lastDirectory);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(true);
		// Without the accept-all filter, getChoosableFileFilters below returns just the two
		// filters; otherwise the merged filter would accept every file.
		chooser.setAcceptAllFileFilterUsed(false);

		chooser.addChoosableFileFilter(new FileFilter() {

			@Override
			public boolean accept(File f) {
				if (f.isDirectory()) {
					return true;
				} else if (f.isFile()) {
					// check uncompressed and compressed trace file
					String name = f.getName().toLowerCase();
					// ".trc.lz4" does not end with ".trc", so compressed names need their own
					// check, and they only count when compression is supported.
					return name.endsWith(TRACING_FILE)
							|| Compression.isSupported() && name.endsWith(TRACING_FILE_COMPR);
				}
				return false;
			}

			@Override
			public String getDescription() {
				StringBuilder b = new StringBuilder("Trace file (*");
				b.append(TRACING_FILE);
				if (Compression.isSupported()) {
					b.append("; *");
					b.append(TRACING_FILE_COMPR);
				}
				b.append(')');
				return b.toString();
			}

		});
		chooser.addChoosableFileFilter(new FileFilter() {

			@Override
			public boolean accept(File f) {
				if (f.isDirectory()) {
					return true;
				} else if (f.isFile()) {
					// check uncompressed and compressed contention file
					String name = f.getName().toLowerCase();
					return name.endsWith(CONTENTIONS_FILE)
							|| Compression.isSupported() && name.endsWith(CONTENTIONS_FILE_COMPR);
				}
				return false;
			}

			@Override
			public String getDescription() {
				StringBuilder b = new StringBuilder("Contention file (*");
				b.append(CONTENTIONS_FILE);
				if (Compression.isSupported()) {
					b.append("; *");
					b.append(CONTENTIONS_FILE_COMPR);
				}
				b.append(')');
				return b.toString();
			}

		});
		// finally add merged filter to enable trace and contention file selection at once
		FileFilter merged = mergeFilters(chooser.getChoosableFileFilters());
		chooser.addChoosableFileFilter(merged);
		chooser.setFileFilter(merged);
		
		// Repeats the dialog after an invalid selection. Only cancelling or a valid selection ends
		// the loop.
		while (true) {
			// Closing the dialog or an error also counts as cancelled and yields an empty array.
			boolean cancelled = chooser.showOpenDialog(WindowManager.getDefault().getMainWindow()) != JFileChooser.APPROVE_OPTION;
			if (cancelled) {
				break;
			}
			boolean valid = true;
			File[] files = chooser.getSelectedFiles();
			// verify every file
			for (File f : files) {
				if (!f.isFile()) {
					JOptionPane.showMessageDialog(WindowManager.getDefault().getMainWindow(), "Not a file: "+f.getName(), "Error: invalid file", JOptionPane.ERROR_MESSAGE);
					valid = false;
					break;
				} else if (!isSupported(f)) {
					JOptionPane.showMessageDialog(WindowManager.getDefault().getMainWindow(), "Unsupported file: "+f.getName(), "Error: invalid file", JOptionPane.ERROR_MESSAGE);
					valid = false;
					break;
				}
			}
			if (valid) {
				// store last directory
				lastDirectory = chooser.getCurrentDirectory();
				return files;
			}
		}
		return new File[0];
	}
	
	private static FileFilter mergeFilters(FileFilter[] filters) {
		FileFilter merged = new FileFilter() {

			@Override
			public boolean accept(File f) {
				return Arrays.stream(filters).anyMatch((filter) -> filter.accept(f));
			}

			@Override
			public String getDescription() {
				return Arrays.stream(filters).map((filter) -> filter.getDescription()).collect(Collectors.joining(", "));
			}

		};
		return merged;
	}
	
	/**
	 * Whether the specified file can be supported.
	 * @param file the file to check.
	 * @return true if the file is supported. Else false.
	 */
	public static boolean isSupported(File file) {
		String name = file.getName().toLowerCase();
		return name.endsWith(TRACING_FILE)
				|| (name.endsWith(TRACING_FILE_COMPR) && Compression.isSupported())
				|| name.endsWith(CONTENTIONS_FILE)
				|| (name.endsWith(CONTENTIONS_FILE_COMPR) && Compression.isSupported());
	}
	
	/**
	 * Whether the specified file is a contention file.
	 * @param file the file to check.
	 * @return true if the file is a contention file. Else false.
	 */
	public static boolean isContentionFile(File file) {
		String name = file.getName().toLowerCase();
		// Unlike isSupported, this ignores whether compression is supported.
		return name.endsWith(CONTENTIONS_FILE) || name.endsWith(CONTENTIONS_FILE_COMPR);
	}
	
}
