/*
 * Binds each QueryResult.Row to a RowView built in code. Factory creates each view at full width
 * and wrap-content height, initialised as a non-header row with the column width and row height
 * that SearchActivity supplies. bind then hands the row's data to it.
 */
package com.ly.binary.lypowerfulsearch.ui.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ly.binary.lypowerfulsearch.bean.QueryResult
import com.ly.binary.lypowerfulsearch.widget.adapter.BaseViewHolder
import com.ly.binary.lypowerfulsearch.widget.adapter.ViewHolderCallback
import com.ly.binary.lypowerfulsearch.widget.adapter.ViewHolderFactory
import com.ly.binary.lypowerfulsearch.widget.scrollview.RowView

class SearchViewHolder(itemView: View) : BaseViewHolder<QueryResult.Row, ViewHolderCallback>(itemView) {
  /**
   * The cast to RowView depends on item views coming from Factory below.
   */
  override fun bind(item: QueryResult.Row, position: Int) {
    super.bind(item, position)

    (itemView as RowView).setData(item.data)
  }

  class Factory(private val columnWidth: Int, private val rowHeight: Int): ViewHolderFactory<SearchViewHolder> {
    override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): SearchViewHolder {
      val rowView = RowView(parent.context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        // Passing false here, against the header's true, gives rows the same column width as the
        // header plus a fixed row height.
        init(false, columnWidth, rowHeight)
      }
      return SearchViewHolder(rowView)
    }

  }
}
