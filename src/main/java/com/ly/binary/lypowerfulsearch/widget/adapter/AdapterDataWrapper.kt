package com.ly.binary.lypowerfulsearch.widget.adapter

/**
 * The list of items behind BaseRecyclerViewAdapter. It only keeps the data; the adapter notifies.
 */
class AdapterDataWrapper<T : Any> {
    private val items = ArrayList<T>()

    val itemCount: Int
        get() = items.size

    fun getItem(position: Int): T = items[position]

    @Suppress("UNCHECKED_CAST")
    fun <D> getItems(clz: Class<D>): List<D> = items.filter { clz.isInstance(it) } as List<D>

    fun indexOf(item: T): Int = items.indexOf(item)

    fun indexOfFirst(clz: Class<out T>): Int = items.indexOfFirst { clz.isInstance(it) }

    fun swap(i: Int, j: Int) {
        items[i] = items.set(j, items[i])
    }

    /**
     * A null item leaves the position unchanged.
     */
    fun update(position: Int, item: T?) {
        item?.let { items[position] = it }
    }

    fun setItems(items: List<T>?) {
        this.items.clear()
        items?.let { this.items.addAll(it) }
    }

    fun appendItem(item: T) {
        items.add(item)
    }

    fun appendItems(list: List<T>) {
        items.addAll(list)
    }

    fun clear() {
        items.clear()
    }

    /**
     * @return true if position is within 0..itemCount and the item was inserted.
     */
    fun insertItem(item: T, position: Int): Boolean {
        if (position !in 0..items.size) {
            return false
        }
        items.add(position, item)
        return true
    }

    fun insertItems(list: List<T>, position: Int) {
        items.addAll(position, list)
    }

    /**
     * @return false for a position outside the list, such as indexOf's answer for an absent item.
     */
    fun removeItem(position: Int): Boolean {
        if (position !in items.indices) {
            return false
        }
        items.removeAt(position)
        return true
    }

    fun removeItems(clz: Class<out T>) {
        items.removeAll { clz.isInstance(it) }
    }

    /**
     * @return the number of items removed, fewer than count near the end of the list.
     */
    fun removeItems(position: Int, count: Int): Int {
        if (position !in items.indices || count <= 0) {
            return 0
        }
        val end = minOf(position + count, items.size)
        items.subList(position, end).clear()
        return end - position
    }
}
