package framework.context.list.adapter

/** The list adapter the screens use: items from an ItemSource, views from an ItemBinder. */
typealias ListItemAdapter<Item> = SimpleListAdapter<Item>
