/*
 * Shows a flat list of category trees, one row per tree with its title, and forwards a tapped tree
 * to an optional listener. Callers fill the list with clear and addAll, and each of these rebinds
 * all rows. The listener can be set or replaced at any time, because it is read only when a click
 * happens.
 */
package com.zendelix.showcase.content.category;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.hohetauern.R;
import com.zendelix.sdk.objects.category.CategoryTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CategoryTreeAdapter extends RecyclerView.Adapter<CategoryTreeAdapter.CategoryViewHolder> {

    private List<CategoryTree> categories = new ArrayList<>();
    private CategoryTreeListener listener;

    public void clear() {

        categories.clear();

        notifyDataSetChanged();
    }

    /**
     * Appends without clearing; call clear first to replace the contents.
     */
    public void addAll(@NonNull Collection<CategoryTree> categories) {

        this.categories.addAll(categories);

        notifyDataSetChanged();
    }

    public void setListener(@Nullable CategoryTreeAdapter.CategoryTreeListener listener) {

        this.listener = listener;
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.list_item_category_tree, parent, false);

        return new CategoryViewHolder(view);
    }

    @Override
    public int getItemCount() {

        return categories.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final CategoryTreeAdapter.CategoryViewHolder holder, final int position) {

        final CategoryTree categoryTree = categories.get(position);

        // The icon view is hidden on every row, so only the title shows.
        holder.imageView.setVisibility(View.GONE);
        holder.textView.setText(categoryTree.getTitle());

        // The tree is captured at each bind, so a recycled row reports the tree it shows now.
        holder.itemView.setOnClickListener(view -> onCategoryClicked(categoryTree, view));
    }

    private void onCategoryClicked(@NonNull CategoryTree categoryTree, @NonNull View clickedView) {

        // Clicks are ignored while no listener is set.
        if (listener != null) {
            listener.onCategorySelected(categoryTree);
        }
    }

    public interface CategoryTreeListener {

        void onCategorySelected(@NonNull final CategoryTree categoryTree);
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView textView;

        public CategoryViewHolder(final View itemView) {

            super(itemView);

            // Views are looked up once per holder and reused across binds.
            imageView = itemView.findViewById(R.id.image_category);
            textView = itemView.findViewById(R.id.text_category);
        }
    }
}
