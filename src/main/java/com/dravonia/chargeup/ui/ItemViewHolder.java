/*
 * Holds one RecyclerView item view, adding nothing beyond the base holder.
 */
package com.dravonia.chargeup.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemViewHolder extends RecyclerView.ViewHolder {
	
	public ItemViewHolder(View itemView) {
		super(itemView);
	}
}
