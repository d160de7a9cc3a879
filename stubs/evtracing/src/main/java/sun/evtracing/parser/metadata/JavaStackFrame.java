/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.parser.metadata;

import sun.evtracing.parser.StackFrameKind;

public class JavaStackFrame {
    private final StackFrameKind kind;
    private final JavaMethod method;
    private final int bci;

    public JavaStackFrame(StackFrameKind kind, JavaMethod method, int bci) {
        this.kind = kind;
        this.method = method;
        this.bci = bci;
    }

    public StackFrameKind kind() {
        return kind;
    }

    public JavaMethod method() {
        return method;
    }

    public int bci() {
        return bci;
    }
}
