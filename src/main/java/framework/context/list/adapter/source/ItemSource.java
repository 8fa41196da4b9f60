package framework.context.list.adapter.source;

import listeners.ListAttachListener;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Supplies items as a List and a refresh hook, plus attach callbacks.
 */
public interface ItemSource<T> extends ListAttachListener {
    List<T> getItems();

    void refresh();

    void onAttached(RecyclerView host, RecyclerView.Adapter<?> adapter);

    void onDetached(RecyclerView host, RecyclerView.Adapter<?> adapter);

    /** Called after one of the items has been bound to a view; a source that loads in pages may load more here. */
    default void onItemBound() {
    }

    @Override
    default void onAttachedToRecyclerView(RecyclerView host, RecyclerView.Adapter<?> adapter) {
        onAttached(host, adapter);
    }

    @Override
    default void onDetachedFromRecyclerView(RecyclerView host, RecyclerView.Adapter<?> adapter) {
        onDetached(host, adapter);
    }
}
