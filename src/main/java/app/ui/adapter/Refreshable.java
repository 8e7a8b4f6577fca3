package app.ui.adapter;

/**
 * Matches the adapter method signature, so adapters satisfy it with their existing
 * notifyDataSetChanged.
 */
public interface Refreshable {
    /**
     * Refreshes the underlying data, eg. for an adapter.
     */
    void notifyDataSetChanged();
}
