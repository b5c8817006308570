/*
 * Forwards each argument unchanged to the same-named static method of HandleBase and returns its
 * result, so code in other packages can build pair and triple codes, handles and tokens through
 * one final class.
 */
package app.handles;

public final class HandleFactory extends HandleBase {

    public static int pairHash(final int a, final int b) {
        return HandleBase.pairHash(a, b);
    }

    public static int pairCode(final int a, final int b) {
        return HandleBase.pairCode(a, b);
    }

    public static int tripleCode(final int a, final int b, final int c) {
        return HandleBase.tripleCode(a, b, c);
    }

    public static HandleRef newHandle(final int summary, final int offset) {
        return HandleBase.newHandle(summary, offset);
    }

    /**
     * Passes base through as given; this method adds no null check or copying of its own.
     */
    public static HandleRef withIndex(final HandleRef base, final int idx) {
        return HandleBase.withIndex(base, idx);
    }

    public static HandleToken newToken(final int pivot, final int summary) {
        return HandleBase.newToken(pivot, summary);
    }
}
