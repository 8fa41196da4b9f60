/*
 * Keeps an ordered item list, its keys and the observer sets that subclasses notify about content,
 * insert, update, delete and move changes. observe registers each non-null callback and at once
 * hands the content callback the current items. It returns an action that removes exactly those
 * registrations. clear empties items and keys, tells content observers about an empty list and
 * then runs its callback.
 */
package framework.cache.data

import callbacks.ActionSource
import callbacks.BinaryAction
import callbacks.Callback1
import caching.ReadOnlyCacheList

public open class SimpleReadOnlyCacheList<Key, Item>(
  public val key: Callback1<Item, Key>
) : ReadOnlyCacheList<Key, Item> {
  public val items: ArrayList<Item> = ArrayList()

  /**
   * Keys of the held items; clear empties it together with items.
   */
  public val keys: HashSet<Key> = HashSet()

  /**
   * Observers are held in hash sets, so adding the same callback twice registers it once, and one
   * removal drops it.
   */
  public val contentObservers: HashSet<Callback1<List<Item>, Unit>> = HashSet()

  public val insertObservers: HashSet<BinaryAction<Int, Item, Unit>> = HashSet()

  public val updateObservers: HashSet<BinaryAction<Int, Item, Unit>> = HashSet()

  public val deleteObservers: HashSet<BinaryAction<Int, Item, Unit>> = HashSet()

  public val moveObservers: HashSet<BinaryAction<Int, Int, Unit>> = HashSet()

  public final override fun clear(callback: ActionSource<Unit>) {
    items.clear()
    keys.clear()
    val list = emptyList<Item>()
    // Iterating over a copy lets an observer unregister itself during notification without
    // disturbing the loop.
    for (observer in contentObservers.toList()) {
      observer.invoke(list)
    }
    callback.invoke()
  }

  public final override fun observe(
    content: Callback1<List<Item>, Unit>?,
    insert: BinaryAction<Int, Item, Unit>?,
    update: BinaryAction<Int, Item, Unit>?,
    delete: BinaryAction<Int, Item, Unit>?,
    deleteAt: Callback1<Int, Unit>?,
    move: BinaryAction<Int, Int, Unit>?
  ): ActionSource<Unit> {
    if (content != null) {
      contentObservers.add(content)
    }
    insert?.also{ insertObservers.add(it) }
    update?.also{ updateObservers.add(it) }
    delete?.also{ deleteObservers.add(it) }
    // Index-only delete observers are registered as delete observers that ignore the item.
    val deleteAtCallback = deleteAt?.let{ { index: Int, _ : Item -> it.invoke(index) } }
    deleteAtCallback?.also{ deleteObservers.add(it) }
    move?.also{ moveObservers.add(it) }
    // The content callback receives the live items list itself, not a copy.
    content?.invoke(items)
    // Unregisters every observer added by this call.
    return {
      if (content != null) {
        contentObservers.remove(content)
      }
      insert?.also{ insertObservers.remove(it) }
      update?.also{ updateObservers.remove(it) }
      delete?.also{ deleteObservers.remove(it) }
      deleteAtCallback?.also{ deleteObservers.remove(it) }
      move?.also{ moveObservers.remove(it) }
    }
  }
}
