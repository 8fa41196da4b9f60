/*
 * Live values view of a MapBuilder: size, contains, clear and iteration all go to the builder,
 * while add throws UnsupportedOperationException.
 */
package persistentmap

internal class BuilderValues<K, V>(
    val builder: MapBuilder<K, V>
) : AbstractMutableCollection<V>() {

    override val size: Int
        get() = builder.size

    override fun add(element: V): Boolean = throw UnsupportedOperationException()

    override fun clear() {
        builder.clear()
    }

    override fun contains(element: V): Boolean {
        return builder.containsValue(element)
    }

    override fun iterator(): MutableIterator<V> = BuilderValueIterator(builder)

}
