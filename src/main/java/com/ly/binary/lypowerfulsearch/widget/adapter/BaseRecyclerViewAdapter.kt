package com.ly.binary.lypowerfulsearch.widget.adapter

import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.ViewGroup
import java.util.LinkedHashMap
import java.util.NoSuchElementException

@Suppress("UNCHECKED_CAST")
open class BaseRecyclerViewAdapter<T: Any> : RecyclerView.Adapter<BaseViewHolder<T, ViewHolderCallback>>() {
    private val dataWrapper: AdapterDataWrapper<T> = AdapterDataWrapper()
    private val viewHolderInfoManager = ViewHolderInfoManager()

    /**
     * Each call gets the next view type in order, so registering three classes gives 1, 2 and 3.
     */
    fun <D : Any, C: ViewHolderCallback, VH : BaseViewHolder<D, C>> register(clz: Class<D>, factory: ViewHolderFactory<VH>, callback: C?) {
        viewHolderInfoManager.register(clz, factory, callback)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<T, ViewHolderCallback> {
        // Throws NoSuchElementException for a view type that was never registered.
        val (factory, holderCallback) = viewHolderInfoManager.getInfo<T, ViewHolderCallback>(viewType)
        return factory.createViewHolder(LayoutInflater.from(parent.context), parent).apply {
            callback = holderCallback
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<T, ViewHolderCallback>, position: Int) {
        holder.bind(getItem(position), position)
    }

    /**
     * Matches the exact runtime class only, so a subclass of a registered class is not found and
     * throws.
     */
    override fun getItemViewType(position: Int): Int = viewHolderInfoManager.getViewType(getItem(position))

    override fun onViewRecycled(holder: BaseViewHolder<T, ViewHolderCallback>) {
        holder.onViewRecycled()
    }

    override fun onFailedToRecycleView(holder: BaseViewHolder<T, ViewHolderCallback>): Boolean {
        return holder.onFailedToRecycleView()
    }

    override fun onViewAttachedToWindow(holder: BaseViewHolder<T, ViewHolderCallback>) {
        holder.onViewAttachedToWindow()
    }

    override fun onViewDetachedFromWindow(holder: BaseViewHolder<T, ViewHolderCallback>) {
        holder.onViewDetachedFromWindow()
    }

    override fun getItemCount(): Int = dataWrapper.itemCount

    fun getItem(position: Int): T = dataWrapper.getItem(position)

    fun <D> getItems(clz: Class<D>): List<D> = dataWrapper.getItems(clz)

    /**
     * @return index of this item, < 0 if this item does not exist.
     */
    fun indexOf(item: T): Int = dataWrapper.indexOf(item)

    /**
     * @return index of first item of this type, < 0 if this item does not exist.
     */
    fun indexOfFirst(itemClz: Class<out T>): Int = dataWrapper.indexOfFirst(itemClz)

    /**
     * swap data
     */
    fun swap(i: Int, j: Int) = dataWrapper.swap(i, j)

    /**
     * update part of list not change the item count.
     * only notifiy target changed.
     * @param list items need to update, should equals to item count, otherwise you should
     * call [setItems]
     */
    fun updateRange(position: Int, list: List<T>?) {
        // Overwrites positions position through position + size - 1. A null list changes and
        // notifies nothing.
        list?.let {
            it.forEachIndexed { index, item ->
                dataWrapper.update(index + position, item)
            }
            notifyItemRangeChanged(position, it.size)
        }
    }

    fun update(position: Int, item: T?) {
        dataWrapper.update(position, item)
        notifyItemChanged(position)
    }

    open fun setItems(items: List<T>?) {
        dataWrapper.setItems(items)
        notifyDataSetChanged()
    }

    /**
     * add an item
     */
    fun appendItem(item: T?) {
        item?.let {
            // Read before appending, so it is the index the new item will occupy.
            val position = dataWrapper.itemCount
            dataWrapper.appendItem(item)
            notifyItemInserted(position)
        }
    }

    /**
     * clear data
     */
    fun clear() {
        // Only the data is cleared; no change is notified here.
        dataWrapper.clear()
    }

    /**
     * add a list of items
     * @param needNotify trigger data set changed if [needNotify] == true.
     * Some times we only need to update data instead of the UI.
     */
    open fun appendItems(items: List<T>?, needNotify: Boolean = true) {
        items?.let {
            // An empty list returns early, so no zero-length range is notified.
            if (it.isEmpty()) {
                return
            }

            val start = dataWrapper.itemCount
            dataWrapper.appendItems(it)
            if (needNotify) {
                notifyItemRangeInserted(start, it.size)
            }
        }
    }

    /**
     * insert
     */
    fun insertItem(item: T?, position: Int, needNotify: Boolean = true) {
        item?.let {
            // Notifies only when the wrapper reports that the insert happened.
            if (dataWrapper.insertItem(it, position) && needNotify) {
                notifyItemInserted(position)
            }
        }
    }

    /**
     * insert some data from position
     * @param needNotify trigger data set changed if [needNotify] == true.
     * Some times we only need to update data instead of the UI.
     */
    fun insertItems(items: List<T>?, position: Int, needNotify: Boolean = true) {
        items?.let {
            dataWrapper.insertItems(it, position)
            if (needNotify) {
                notifyItemRangeInserted(position, it.size)
            }
        }
    }

    /**
     * remove item
     */
    open fun removeItemAt(position: Int) {
        // indexOf gives a negative index for an absent item; nothing is notified unless the
        // wrapper reports a removal.
        if (dataWrapper.removeItem(position)) {
            notifyItemRemoved(position)
        }
    }

    fun removeItem(item: T) {
        removeItemAt(indexOf(item))
    }

    /**
     * remove items with same class mute
     */
    open fun removeItemsMute(clz: Class<out T>) {
        // Removes the items without notifying any change.
        dataWrapper.removeItems(clz)
    }

    /**
     * remove items from position with [count]
     */
    open fun removeItems(position: Int, count: Int) {
        // Notifies with the number actually removed, which may be less than count. Nothing is
        // notified when it is zero.
        val removedCount = dataWrapper.removeItems(position, count)
        if (removedCount > 0) {
            notifyItemRangeRemoved(position, removedCount)
        }
    }

    /**
     * Maps item class to view type, and view type to its factory and callback.
     */
    private class ViewHolderInfoManager {

        private val viewTypeMap = LinkedHashMap<Class<*>, Int>()
        private val factoryMap = SparseArray<Pair<ViewHolderFactory<*>, ViewHolderCallback?>>()

        fun register(clz: Class<*>, factory: ViewHolderFactory<*>, callback: ViewHolderCallback?) {
            // One more than the last assigned type. The first registration gets 1.
            val viewType = (viewTypeMap.values.lastOrNull() ?: 0) + 1
            viewTypeMap[clz] = viewType
            // Keys only grow, which suits SparseArray.append's fast path for keys larger than all
            // existing ones.
            factoryMap.append(viewType, factory to callback)
        }

        @Suppress("UNCHECKED_CAST")
        fun <T: Any, C: ViewHolderCallback> getInfo(viewType: Int) =
                (factoryMap[viewType] as? Pair<ViewHolderFactory<BaseViewHolder<T, C>>, C>
                    ?: throw NoSuchElementException("you have not yet register this type: $viewType"))

        fun getViewType(item: Any) =
                viewTypeMap[item.javaClass] ?: throw NoSuchElementException("you have not yet register this calss: ${item.javaClass}")
    }
 }
