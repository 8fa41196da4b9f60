package framework.context.list.adapter.source;

import listeners.ListAttachListener;

import java.util.List;

/**
 * Supplies items as a List and a refresh hook, plus attach callbacks.
 */
public interface ItemSource<T> extends ListAttachListener {
    List<T> getItems();

    void refresh();
}
