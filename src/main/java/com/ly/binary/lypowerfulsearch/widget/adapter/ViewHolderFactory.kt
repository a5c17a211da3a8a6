package com.ly.binary.lypowerfulsearch.widget.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

/**
 * Creates view holders for a registered item class.
 * @see BaseRecyclerViewAdapter.register
 */
interface ViewHolderFactory<out VH> {
    /**
     * The adapter sets callback on the returned holder only afterwards, so it is null during
     * construction.
     */
    fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): VH
}
