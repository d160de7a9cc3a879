package at.jku.mevss.concurrencyvisualizer.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Function;

import sun.evtracing.parser.metadata.JavaClass;
import sun.evtracing.parser.metadata.JavaMethod;
import sun.evtracing.processing.statistics.metadata.JavaObject;

/**
 * Provides a collection of utility methods for human-readable display strings of
 * Java data model values and other values.
 */
public class DisplayUtil {
	
	private DisplayUtil() {
		// privatized constructor
	}
	
	/**
	 * Creates a string of contents of the specified array. At most maxNumOfItems items are listed.
	 * If some items weren't listed, a '(+n)' string is appended at the end,
	 * where 'n' is the number of items that weren't listed.
	 * @param <T> the type of the array.
	 * @param items the array to create a list string for.
	 * @param maxNumOfItems the maximum number of items to be included into the list.
	 * @param itemToString a function that converts the item to a String representation.
	 * @return a list string of the specified items.
	 */
	public static <T> String list(T[] items, int maxNumOfItems, Function<T,String> itemToString) {
		StringBuilder s = new StringBuilder();
		// This is negative when all items fit, and only a positive count adds the suffix. For
		// example, five items with a maximum of 3 give "a, b, c, (+2)".
		int skipped = items.length - maxNumOfItems;
		int limit = Math.min(maxNumOfItems, items.length);
		for (int i = 0; i < limit; i++) {
			s.append(itemToString.apply(items[i]));
			if (i < limit - 1) {
				s.append(", ");
			}
		}
		if (skipped > 0) {
			s.append(", (+");
			s.append(skipped);
			s.append(')');
		}
		return s.toString();
	}
	
	/**
	 * Returns the specified object as an HTML-safe string that contains the representation
	 * of the {@link JavaObject#toString()} method.
	 * @param object the object to retrieve the name of.
	 * @param boldBlockerName whether to use bold font for the object name.
	 * @return an HTML-formatted string representing the name of the object.
	 */
	public static String getObjectName(JavaObject object, boolean boldBlockerName) {
		String objectName = createHtmlSafeString(object.toString());
		if (boldBlockerName) {
			StringBuilder s = new StringBuilder(objectName);
			// The first insert shifts the text, and indexOf runs after it, so "</b>" lands right
			// before " @". The name must contain " @".
			return s.insert(0, "<b>").insert(s.indexOf(" @"), "</b>").toString();
		} else {
			return objectName;
		}
	}
	
	/**
	 * Returns the HTML-safe abbreviated full class name (with package name), e.g. for
	 * prefix.prefix.prefix.SuperSuperClass: p.p.p..SuperSuperClass
	 * @param clazz the class to retrieve the abbreviated full name of.
	 * @param boldClassName whether to display the actual class in bold font.
	 * @return a human-readable HTML-formatted abbreviated full class name of the specified {@link JavaClass}.
	 */
	public static String getAbbreviatedFullClassName(final JavaClass clazz, boolean boldClassName) {
		String fullClassName = createHtmlSafeString(clazz.prettyName(false));
		StringBuilder s = new StringBuilder();
		if (!fullClassName.contains(".")) {
			return boldClassName ? "<b>" + fullClassName + "</b>" : fullClassName;
		}
		// Keeps the first letter of the name and of every package segment. For "java.lang.Object"
		// this gives "jl", then "..", then "Object": "jl..Object".
		s.append(fullClassName.charAt(0));
		int i = 1;
		// When the last dot is past index 0, i ends on that dot, so substring(i + 1) is the simple
		// class name.
		for ( ; i < fullClassName.lastIndexOf('.') ; i++) {
			if (fullClassName.charAt(i - 1) == '.') {
				s.append(fullClassName.charAt(i));
			}
		}
		s.append("..");
		s.append(boldClassName ? "<b>" + fullClassName.substring(i + 1) + "</b>" : fullClassName.substring(i + 1));
		return s.toString();
	}
	
	/**
	 * Returns the HTML-safe string of the full class name (with package name), e.g. for
	 * prefix.prefix.prefix.SuperSuperClass: prefix.prefix.prefix.SuperSuperClass
	 * @param clazz the class to retrieve the full name of.
	 * @param boldClassName whether to display the actual class in bold font.
	 * @return a human-readable HTML-formatted full class name of the specified {@link JavaClass}.
	 */
	public static String getFullClassName(JavaClass clazz, boolean boldClassName) {
		String fullClassName = createHtmlSafeString(clazz.prettyName(false));
		if (!boldClassName) {
			return fullClassName;
		}
		if (!fullClassName.contains(".")) {
			return "<b>" + fullClassName + "</b>";
		}
		// Only the simple name after the last dot is bold, e.g. "java.lang.<b>Object</b>".
		int beginIndex = fullClassName.lastIndexOf('.') + 1;
		return new StringBuilder(fullClassName).insert(beginIndex, "<b>").append("</b>").toString();
	}
	
	/**
	 * Extracts the method name without parameters and type descriptors out of the
	 * {@link JavaMethod#prettyDescriptor(boolean) prettyDescriptor(false)} string of a method.
	 * If the method has parameters, they are replaced by "...".
	 * If there is no parameter, only "()" is appended.
	 * @param method the method to create a method name for.
	 * @param includeClassName whether to include the simple class name into the method name.
	 * @param boldMethodName whether to display the method name in bold font.
	 * @return a human-readable HTML-formatted method name without parameters and type descriptors.
	 */
	public static String getMethodNameWithoutParams(JavaMethod method, boolean includeClassName, boolean boldMethodName) {
		if (method == null) {
			return "no data available";
		}
		if (method.isSpecial()) {
			return method.name();
		}
		String fullDescription = createHtmlSafeString(method.prettyDescriptor(false));
		// Native method descriptors are returned whole, without the name parsing below.
		if (method.clazz() == JavaClass.NATIVE) {
			return fullDescription;
		}
		int parenthesisIndex = fullDescription.indexOf('(');
		int endIndex = fullDescription.indexOf(')') + 1;
		int beginIndex = parenthesisIndex;
		// move back to the first character of the method name
		while (fullDescription.charAt(beginIndex - 1) != '.') {
			beginIndex--;
		}
		if (includeClassName) {
			// Stops at the start of the simple class name, or at index 0 when there is no package.
			while (--beginIndex > 0 && fullDescription.charAt(beginIndex - 1) != '.') {
				// move back to the first character of the class name
			}
		}
		String methodWithParams = fullDescription.substring(beginIndex, endIndex);
		parenthesisIndex = methodWithParams.indexOf('(');
		// endIndex now points at the closing ')' of methodWithParams.
		endIndex = methodWithParams.length() - 1;
		String methodWithoutParams = methodWithParams.substring(0, parenthesisIndex + 1);
		if (boldMethodName) {
			StringBuilder s = new StringBuilder(methodWithoutParams);
			// With a class name, the first '.' ends it, so only the method part is bold. Without
			// one, indexOf gives -1 and "<b>" goes at index 0. The "</b>" position is read after
			// the first insert, so it lands right before '('.
			methodWithoutParams = s.insert(methodWithoutParams.indexOf('.') + 1, "<b>").insert(s.indexOf("("), "</b>").toString();
		}
		// More than one character between '(' and ')' means there are parameters: "foo(int)"
		// becomes "foo(...)", while "foo()" stays "foo()".
		if (endIndex - parenthesisIndex > 1) {
			return methodWithoutParams.concat("...)");
		}
		return methodWithoutParams.concat(")");
	}
	
	/**
	 * Retrieves the full method name (with class) out of the {@link JavaMethod#prettyDescriptor(boolean) prettyDescriptor(false)} string of a method.
	 * @param method the method to retrieve the full method name of.
	 * @param boldMethodName whether to display the method name in bold font.
	 * @return an human-readable HTML-formatted full method name string with parameters (e.g. for a properly
	 *         specified {@link JavaMethod}: java.lang.Object.Object()).
	 */
	public static String getFullMethodName(JavaMethod method, boolean boldMethodName) {
		if (method == null) {
			return "no data available";
		}
		if (method.isSpecial()) {
			return method.name();
		}
		String fullDescription = createHtmlSafeString(method.prettyDescriptor(false));
		if (!boldMethodName || method.clazz() == JavaClass.NATIVE) {
			return fullDescription;
		}
		int parenthesisIndex = fullDescription.indexOf('(');
		int beginIndex = parenthesisIndex;
		// move back to the first character of the method name
		while (fullDescription.charAt(beginIndex - 1) != '.') {
			beginIndex--;
		}
		// "<b>" is 3 characters long, so the '(' has moved to parenthesisIndex + 3 and "</b>" goes
		// right before it.
		fullDescription = new StringBuilder(fullDescription).insert(beginIndex, "<b>").insert(parenthesisIndex + 3, "</b>").toString();
		return fullDescription;
	}
	
	/**
	 * Returns the full method name (with abbreviated class name and without parameters) of the specified
	 * method in a human-readable form.
	 * Example for a properly specified {@link JavaMethod} java.lang.Object.Object():
	 * 		j.l..Object.Object()
	 * @param method the method to retrieve the full method name of.
	 * @param boldMethodName whether to display the actual method in bold font.
	 * @return an human-readable HTML-formatted full method name string without parameters.
	 */
	public static String getAbbreviatedFullMethodNameWithoutParams(JavaMethod method, boolean boldMethodName) {
		if (method == null) {
			return "no data available";
		}
		if (method.isSpecial() || method.clazz() == JavaClass.NATIVE) {
			return method.name();
		}
		// The method part leaves out the class name, which the abbreviated class part already
		// supplies, e.g. "jl..Object.toString()".
		return getAbbreviatedFullClassName(method.clazz(), false) + '.' + getMethodNameWithoutParams(method,false,boldMethodName);
	}
	
	/**
	 * Creates an icon of the specified String. A rectangle of the specified color is displayed,
	 * with a rendered font of a black String text, which is vertically and horizontally centered in its image,
	 * on top of it.
	 * @param text the text of the icon for the legend table. Must not be null.
	 * @param color the background color of the icon. The alpha value is ignored (opaque).
	 * @return a rendered icon as an image.
	 */
	public static Image createIcon(String text, Color color) {
		// A 1x1 image only provides a Graphics2D to measure the text. The real image is created
		// once its size is known.
		BufferedImage icon = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		// dummy G2D: necessary to compute the bounding box of the glyph vector where the provided String is rendered on
		Graphics2D g = (Graphics2D) icon.getGraphics();
		// This must match the font used at the drawing step, or the measured size would not fit
		// the drawn text.
		g.setFont(new Font(g.getFont().getFontName(), Font.BOLD, 12));
		FontRenderContext context = g.getFontRenderContext();
		GlyphVector glyph = g.getFont().createGlyphVector(context, text);
		// Rounded up so fractional glyph bounds are never cut off.
		int textWidth = (int) Math.ceil(glyph.getVisualBounds().getWidth());
		int textHeight = (int) Math.ceil(glyph.getVisualBounds().getHeight());
		final int BORDER_SIZE = 3;
		// 3 pixels on each side: text bounds of 40x9 give a 46x15 icon.
		int iconWidth = textWidth + 2 * BORDER_SIZE;
		int iconHeight = textHeight + 2 * BORDER_SIZE;
		
		// create real icon
		icon = new BufferedImage(iconWidth, iconHeight, BufferedImage.TYPE_INT_RGB);
		g = (Graphics2D) icon.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, iconWidth, iconHeight);
		if (text != null && !text.isEmpty()) {
			g.setColor(Color.BLACK); // draw text color
			g.setFont(new Font(g.getFont().getFontName(), Font.BOLD, 12));
			// center-aligned text start position near the text's bottom left corner
			// where y = glyph height + fraction of 1/2 of remaining empty image space (can be negative, hence parameter order)
			g.drawString(text, iconWidth / 2 - textWidth / 2, textHeight + (iconHeight - textHeight) / 2);
		}

		return icon;
	}
	
	/**
	 * Creates an HTML-formatted table with any number of columns and iterated rows.
	 * @param <T> the generic type of the row objects.
	 * @param headingColumns the headings of each column. The length of the array determines the number of columns
	 * this table has. One row of headings is placed at the top of the table, in bold font.
	 * @param items the items for every row. Changing the underlying collection or its elements while
	 * creating the table results in undefined behavior. The order of iteration of elements in the collection
	 * is determined by the collection's iterator, and might therefore differ for different subclasses. 
	 * @param columns the remaining columns of the table, each of which being created from a set of values (methods).
	 * The number of columns provided must match the number of columns specified in the header array.
	 * @return a string with an HTML-formatted table of the specified items and values ({@code table} element) with a heading row,
	 * or null if the number of headings and columns differ.
	 */
	@SafeVarargs
	public static <T> String createHtmlTable(String[] headingColumns, Iterable<T> items, Function<T,String>... columns) {
		if (headingColumns.length != columns.length) {
			return null;
		}
		StringBuilder s = new StringBuilder();
		s.append("<table border=\"1\">");
		s.append("<tr>");
		for (String heading : headingColumns) {
			s.append("<td>");
			s.append("<b>");
			// Headings and cell values are inserted as given, so they may carry HTML markup such
			// as <b>.
			s.append(heading);
			s.append("</b>");
			s.append("</td>");
		}
		s.append("</tr>");
		for (T item : items) {
			s.append("<tr>");
			for (Function<T, String> f : columns) {
				s.append("<td>");
				s.append(f.apply(item));
				s.append("</td>");
			}
			s.append("</tr>");
		}
		s.append("</table>");
		return s.toString();
	}
	
	/**
	 * Makes sure a string with characters that are unsafe for HTML tags (e.g. ones that need escaping)
	 * become safe to use. Those unsafe characters are '{@code <}' and '{@code >}'.
	 * @param htmlUnsafeString is a string that can only be safely displayed as an HTML string, if
	 * unsafe characters get replaced, e.g. for "&lt;" and "&gt;" texts.
	 * @return a string where every HTML-unsafe character is replaced by its safe counterpart ("&lt;" for "{@code <}"
	 * and "&gt;" for "{@code >}"). Every other character is copied into the new string.
	 */
	public static String createHtmlSafeString(String htmlUnsafeString) {
		// Neither replacement contains '<' or '>', so the order of the two calls does not matter.
		return htmlUnsafeString.replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Creates a copy of a specified color with a new alpha value.
	 * @param toCopy the color to make a copy of. It can have an arbitrary  alpha value before getting copied.
	 * @param newAlpha the new alpha value.
	 * @return a color with all RGB components of the specified color and the specified alpha value.
	 */
	public static Color copyColorExceptAlpha(Color toCopy, int newAlpha) {
		// The Color constructor throws IllegalArgumentException for an alpha outside 0 to 255.
		return new Color(toCopy.getRed(), toCopy.getGreen(), toCopy.getBlue(), newAlpha);
	}
	
	/**
	 * Returns the filename of the specified {@link File} and can possibly provide a path and format it bold.
	 * @param file the file to retrieve the filename of.
	 * @param fullPath whether to prepend the absolute parent path to the filename.
	 * @param boldFilename whether to format the filename bold (e.g. for HTML purposes).
	 * @return the simple or full filename of the specified file.
	 */
	public static String getFilename(File file, boolean fullPath, boolean boldFilename) {
		String filename = file.getName();
		StringBuilder sb = new StringBuilder(filename);
		if (boldFilename) {
			sb.insert(0, "<b>");
			sb.append("</b>");
		}
		if (fullPath) {
			String path = file.getAbsolutePath();
			// The absolute path minus the filename keeps the trailing separator. It is prepended
			// after bolding, so only the name is bold: "/tmp/<b>a.trc</b>".
			sb.insert(0, path.substring(0, path.length() - filename.length()));
		}
		return sb.toString();
	}
	
}
