/*
 * Immutable pair of a pivot and a summary, constructed only within app.handles.
 */
package app.handles;

public final class HandleToken {

    public final int pivot;
    public final int summary;

    HandleToken(final int pivot, final int summary) {
        this.pivot = pivot;
        this.summary = summary;
    }
}
