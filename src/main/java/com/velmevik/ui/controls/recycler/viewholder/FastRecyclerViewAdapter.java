package com.velmevik.ui.controls.recycler.viewholder;

import androidx.recyclerview.widget.RecyclerView;

import com.velmevik.ui.controls.recycler.FastRecyclerView;

/** Base of the adapters shown in a FastRecyclerView; subclasses call super when binding. */
public abstract class FastRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /** The list this adapter is attached to (the rows read its reverse correction). */
    protected RecyclerView mRecyclerView;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    /** A bound row answers the list's step, so its next key step may move again. */
    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (mRecyclerView instanceof FastRecyclerView) ((FastRecyclerView) mRecyclerView).responseDone();
    }
}
