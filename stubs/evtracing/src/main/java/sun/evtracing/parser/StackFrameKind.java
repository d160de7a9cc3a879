/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.parser;

public enum StackFrameKind {
    Java, Native
}
