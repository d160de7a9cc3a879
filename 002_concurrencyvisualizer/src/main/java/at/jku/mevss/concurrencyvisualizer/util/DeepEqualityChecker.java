package at.jku.mevss.concurrencyvisualizer.util;

import sun.evtracing.parser.metadata.JavaClass;
import sun.evtracing.parser.metadata.JavaClassDeepComparator;
import sun.evtracing.parser.metadata.JavaMethod;
import sun.evtracing.parser.metadata.JavaMethodDeepComparator;
import sun.evtracing.parser.metadata.JavaStack;
import sun.evtracing.parser.metadata.JavaStackDeepComparator;

/**
 * Provides methods that check objects of type JavaMethod, JavaClass and JavaStack for deep equality,
 * i.e. whether two objects consist of the same fields and subvalues.
 */
public class DeepEqualityChecker {
	
	/**
	 * Only static helpers, so no instance is ever needed.
	 */
	private DeepEqualityChecker() {
		// privatized constructor
	}
	
	/**
	 * Whether the specified methods are equal or not by comparing their individual subvalues (deep comparison).
	 * @param m1 a java method.
	 * @param m2 a java method.
	 * @return true if the deep comparator considers both methods equal, else false.
	 */
	public static boolean areEqual(JavaMethod m1, JavaMethod m2) {
		// Equality is defined by the deep comparator returning 0, not by equals() on the
		// arguments.
		return JavaMethodDeepComparator.INSTANCE.compare(m1, m2) == 0;
	}
	
	/**
	 * Whether the specified stacks are equal or not by comparing their individual subvalues (deep comparison).
	 * @param s1 a java stack.
	 * @param s2 a java stack.
	 * @return true if the deep comparator considers both stacks equal, else false.
	 */
	public static boolean areEqual(JavaStack s1, JavaStack s2) {
		return JavaStackDeepComparator.INSTANCE.compare(s1, s2) == 0;
	}
	
	/**
	 * Whether the specified classes are equal or not by comparing their individual subvalues (deep comparison).
	 * @param c1 a java class.
	 * @param c2 a java class.
	 * @return true if the deep comparator considers both classes equal, else false.
	 */
	public static boolean areEqual(JavaClass c1, JavaClass c2) {
		return JavaClassDeepComparator.INSTANCE.compare(c1, c2) == 0;
	}
	
}
