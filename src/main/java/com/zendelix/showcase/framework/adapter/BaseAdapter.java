package com.zendelix.showcase.framework.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items of which some are selected. A tap on a selectable row toggles it and tells the
 * {@link BindListener}; rows that are not additional layers are single choice within their view
 * type (turning one on turns the others of that type off), additional layers are picked freely.
 */
public abstract class BaseAdapter<T> extends RecyclerView.Adapter<BaseViewHolder<T>> {

    /** A row was tapped: {@code selected} is its new state. */
    public interface BindListener<T> {
        void onBind(T item, boolean selected);
    }

    private final Context context;
    private final List<T> items = new ArrayList<>();
    private final List<T> selectedItems = new ArrayList<>();
    private BindListener<T> bindListener;

    protected BaseAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setBindListener(BindListener<T> bindListener) {
        this.bindListener = bindListener;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items, List<T> selected) {
        this.items.clear();
        this.items.addAll(items);
        selectedItems.clear();
        selectedItems.addAll(selected);
        notifyDataSetChanged();
    }

    protected boolean isSelectable(int position) {
        return true;
    }

    protected boolean isAdditionalLayer(int position) {
        return false;
    }

    protected abstract BaseViewHolder<T> createViewHolder(Context context, ViewGroup viewGroup, int viewType);

    @NonNull
    @Override
    public BaseViewHolder<T> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createViewHolder(parent.getContext(), parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder<T> holder, int position) {
        T item = items.get(position);
        holder.bindItem(item, selectedItems.contains(item));
        holder.bindItem(item);
        holder.itemView.setOnClickListener(view -> onItemClicked(holder.getBindingAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void onItemClicked(int position) {
        if (position == RecyclerView.NO_POSITION || !isSelectable(position)) {
            return;
        }
        T item = items.get(position);
        boolean selected = !selectedItems.contains(item);
        if (selected && !isAdditionalLayer(position)) {
            int viewType = getItemViewType(position);
            for (int i = 0; i < items.size(); i++) {
                if (getItemViewType(i) == viewType) {
                    selectedItems.remove(items.get(i));
                }
            }
        }
        if (selected) {
            selectedItems.add(item);
        } else {
            selectedItems.remove(item);
        }
        notifyDataSetChanged();
        if (bindListener != null) {
            bindListener.onBind(item, selected);
        }
    }
}
