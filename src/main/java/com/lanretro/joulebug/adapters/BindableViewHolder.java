package com.lanretro.joulebug.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A custom ViewHolder to be used with this package's RecyclerView adapters
 *
 * Attaches values received via the adapters' `onBindViewHolder` method to itself like so:
 *
 *      @Override
 *      public void onBindViewHolder(BindableViewHolder holder, int position) {
 *          holder.bind(items.get(position));
 *      }
 *
 * then provides access to the values passed into `bind` here:
 *
 *      @Override
 *      public void bind(T item) {
 *          // do stuff with item
 *      }
 */
abstract class BindableViewHolder<T> extends RecyclerView.ViewHolder {
    /**
     * Subclasses fix T to the type of value the adapter stores for their view type; the adapter's
     * raw-typed onBindViewHolder passes that value unchecked, so a mismatch fails only when bind
     * runs.
     */
    public BindableViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Attaches this holder's instance variables to the passed-in data value
     *
     * @param item the data value
     */
    abstract void bind(T item);
}
