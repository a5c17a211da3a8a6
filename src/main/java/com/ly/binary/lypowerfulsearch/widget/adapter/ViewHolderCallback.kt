package com.ly.binary.lypowerfulsearch.widget.adapter

/**
 * ViewHolder Callback
 * Note: every view holder with it's own callback should extend this interface for
 * @see BaseRecyclerViewAdapter.register
 */
interface ViewHolderCallback
