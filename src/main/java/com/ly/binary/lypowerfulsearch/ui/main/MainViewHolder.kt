/*
 * Binds one AppConfig to a grid cell that shows its title and passes taps to a MainCallback. The
 * companion object is the factory that MainActivity hands to the adapter's register.
 */
package com.ly.binary.lypowerfulsearch.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ly.binary.lypowerfulsearch.R
import com.ly.binary.lypowerfulsearch.bean.AppConfig
import com.ly.binary.lypowerfulsearch.widget.adapter.BaseViewHolder
import com.ly.binary.lypowerfulsearch.widget.adapter.ViewHolderCallback
import com.ly.binary.lypowerfulsearch.widget.adapter.ViewHolderFactory

import kotlinx.android.synthetic.main.layout_view_holder_main.view.*

class MainViewHolder(itemView: View)
    : BaseViewHolder<AppConfig, MainViewHolder.MainCallback>(itemView) {

    init {
        // Set once per holder; callback and item are read only when tapped, and with a null
        // callback the tap does nothing.
        itemView.setOnClickListener { callback?.onItemClick(item) }
    }

    override fun bind(item: AppConfig, position: Int) {
        // super.bind runs first, then the title is set.
        super.bind(item, position)
        itemView.title.text = item.title
    }

    interface MainCallback : ViewHolderCallback {
        fun onItemClick(item: AppConfig)
    }

    companion object : ViewHolderFactory<MainViewHolder> {
        override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): MainViewHolder {
            // attachToRoot is false because RecyclerView adds the view to the parent itself.
            val itemView = inflater.inflate(R.layout.layout_view_holder_main, parent, false)
            return MainViewHolder(itemView)
        }
    }
}
