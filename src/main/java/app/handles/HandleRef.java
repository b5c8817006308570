/*
 * Immutable value of a summary, an offset and an index, constructed only within app.handles.
 */
package app.handles;

public final class HandleRef {

    public final int summary;
    public final int offset;
    public final int index;

    HandleRef(final int summary, final int offset, final int index) {
        this.summary = summary;
        this.offset = offset;
        this.index = index;
    }
}
