/*
 * Holds the bound item and the callback that the adapter sets after creating the holder; the
 * adapter passes bind, recycle and attach or detach events to the open hooks.
 */
package com.ly.binary.lypowerfulsearch.widget.adapter

import android.support.annotation.CallSuper
import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

open class BaseViewHolder<T : Any, C: ViewHolderCallback>(itemView: View) : RecyclerView.ViewHolder(itemView) {

    lateinit var item: T
    var callback: C? = null

    /**
     * Overrides must call super so that item is set, because reading item before the first bind
     * throws.
     */
    @CallSuper
    open fun bind(item: T, position: Int) {
        this.item = item
    }

    open fun onViewRecycled() {}

    /**
     * False means a view that failed to recycle is not reused.
     */
    open fun onFailedToRecycleView(): Boolean = false

    open fun onViewAttachedToWindow() {}

    open fun onViewDetachedFromWindow()  {}
}

@Suppress("NOTHING_TO_INLINE")
inline fun ViewGroup.inflateItemView(@LayoutRes layoutRes: Int) : View = LayoutInflater.from(context).inflate(layoutRes, this, false)
