package framework.context.list.adapter.display;

import listeners.ListAttachListener;

import kotlin.jvm.functions.Function1;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;

/**
 * ItemBinder creates recycler view holders and binds items to them.
 */
public interface ItemBinder<Item, Holder extends RecyclerView.ViewHolder> extends ListAttachListener {


    /**
     * Creates and returns an instance of ViewHolder.
     *
     * @param parent the parent ViewGroup
     * @return a ViewHolder
     */
    Holder createViewHolder(ViewGroup parent);

    /**
     * Gets and returns a viewType for the item.
     *
     * @param item target Item
     * @return a viewType
     */
    int getItemViewType(Item item);

    /**
     * Binds view holder to the item.
     *
     * @param holder       target holder
     * @param item         item to bind to the holder
     * @param itemClicked callback to trigger when the holder click
     */
    void bindViewHolder(Holder holder, Item item, Function1<? super Item, Unit> itemClicked);

    /**
     * Recycles view holder.
     *
     * @param holder       target holder
     */
    void unbindViewHolder(Holder holder);
}
