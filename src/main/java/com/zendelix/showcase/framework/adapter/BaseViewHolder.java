package com.zendelix.showcase.framework.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.sdk.GlideRequests;

/**
 * A row of a {@link BaseAdapter}: inflates its layout and binds one item in two passes,
 * {@link #bindItem(Object)} (the item) and {@link #bindItem(Object, boolean)} (its selection).
 */
public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    private final Context context;
    private final GlideRequests requests;

    protected BaseViewHolder(@LayoutRes int resId, Context context, GlideRequests requests, ViewGroup parent) {
        super(LayoutInflater.from(context).inflate(resId, parent, false));
        this.context = context;
        this.requests = requests;
    }

    /** The holder's views: {@link #findViewById(int)} and {@link #getItemView()}. */
    protected BaseViewHolder<T> getHolder() {
        return this;
    }

    public View getItemView() {
        return itemView;
    }

    public <V extends View> V findViewById(int id) {
        return itemView.findViewById(id);
    }

    public Context getContext() {
        return context;
    }

    protected GlideRequests getRequests() {
        return requests;
    }

    protected String getString(@StringRes int resId) {
        return context.getString(resId);
    }

    public abstract void bindItem(T item);

    public abstract void bindItem(T item, boolean selected);
}
