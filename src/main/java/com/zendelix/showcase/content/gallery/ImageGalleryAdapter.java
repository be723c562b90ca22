/*
 * Shows a list of Image objects as grid cells. Each cell gets its picture through Glide requests
 * tied to the fragment, a transition name built from the image id, a play icon and a small type
 * icon. Cells stay hidden until updateItemSize has run, because getItemCount reports zero while no
 * layout params exist. That call builds one LayoutParams object that all cells share, then rebinds
 * the whole list. Clicks go to the optional listener with the holder's position at the moment of
 * the click.
 */
package com.zendelix.showcase.content.gallery;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.hohetauern.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.animation.TransitionUtils;

import java.util.ArrayList;
import java.util.List;

class ImageGalleryAdapter extends RecyclerView.Adapter<ImageGalleryAdapter.ImageViewHolder>
{

    /**
     * Created once in the constructor and reused for every bind, so image loads follow the
     * fragment passed in.
     */
    private final GlideRequests glideRequests;

    interface OnItemClickListener
    {
        void onItemClick(Image image, int position);
    }

    /**
     * A new ArrayList is built from the caller's list, so later changes to that list do not reach
     * the adapter.
     */
    private final List<Image> images;

    private OnItemClickListener listener;

    /**
     * These start at WRAP_CONTENT until updateItemSize runs, and onBindViewHolder compares each
     * cell's current params against them.
     */
    private int itemWidth;
    private int itemHeight;
    private int itemMargin;
    /**
     * Stays null until updateItemSize runs, and getItemCount treats null as "size not known yet".
     * A single instance is handed to every cell whose size differs.
     */
    private RecyclerView.LayoutParams itemLayoutParams;

    ImageGalleryAdapter(BaseFragment fragment, List<Image> images)
    {
        this.glideRequests = OAGlide.with(fragment);
        this.images = new ArrayList<>(images);

        itemWidth = RecyclerView.LayoutParams.WRAP_CONTENT;
        itemHeight = RecyclerView.LayoutParams.WRAP_CONTENT;
        itemMargin = 0;
        itemLayoutParams = null;
    }

    void setListener(OnItemClickListener listener)
    {
        this.listener = listener;
    }

    /**
     * Stores the size and builds params with the same margin on all four sides.
     * notifyDataSetChanged then rebinds the cells already shown, and on the first call it makes
     * the items appear, because getItemCount stops returning zero. For example, (330, 186, 12)
     * gives 330x186 cells with 12 px around each.
     */
    void updateItemSize(int itemWidth, int itemHeight, int itemMargin)
    {
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.itemMargin = itemMargin;

        itemLayoutParams = new RecyclerView.LayoutParams(this.itemWidth, this.itemHeight);
        itemLayoutParams.setMargins(this.itemMargin, this.itemMargin, this.itemMargin, this.itemMargin);

        notifyDataSetChanged();
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.list_item_image_gallery, parent, false);
        return new ImageViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position)
    {
        // Params are replaced only when width or height differ, so a recycled cell that already
        // has the current size keeps its params; a change of margin alone does not trigger this.
        if ((holder.itemView.getLayoutParams().height != this.itemHeight) || (holder.itemView.getLayoutParams().width != this.itemWidth)) {
            holder.itemView.setLayoutParams(itemLayoutParams);
        }

        Image image = images.get(position);
        // The image is captured at bind time, but the position is read from the holder when the
        // click happens.
        holder.itemView.setOnClickListener(v -> onItemClicked(image, holder, v));

        // The fragment's loadSharedElements reads this name back from the view to build
        // shared-element pairs.
        ViewCompat.setTransitionName(holder.image, TransitionUtils.buildImageKey(null, image.getId()));
        ImageLoader.loadListImage(holder.image.getContext(), glideRequests, null, null, image)
                .placeholder(R.drawable.ic_image_snippet_fg_48dp)
                .into(holder.image);

        // Either lookup yields null when the video or audio info is missing; the play icon shows
        // if at least one is present.
        @Nullable String youtubeId = image.getVideoInfo() != null ? image.getVideoInfo().getYoutubeId() : null;
        @Nullable String audioFile = image.getAudioInfo() != null ? image.getAudioInfo().getAudioFile() : null;
        if ((youtubeId != null) || (audioFile != null)) {
            holder.playIcon.setVisibility(View.VISIBLE);
        }
        else {
            holder.playIcon.setVisibility(View.GONE);
        }

        // The picture icon is the default. Audio wins over video, so an image with both a YouTube
        // id and an audio file gets the headphones icon.
        Drawable typeIndicator = ContextCompat.getDrawable(holder.typeIndicator.getContext(), R.drawable.ic_image_white_16dp);
        if (audioFile != null) {
            typeIndicator = ContextCompat.getDrawable(holder.typeIndicator.getContext(), R.drawable.ic_headphones_black_16dp);
        }
        else if (youtubeId != null) {
            typeIndicator = ContextCompat.getDrawable(holder.typeIndicator.getContext(), R.drawable.ic_video_black_16dp);
        }
        holder.typeIndicator.setImageDrawable(typeIndicator);
    }

    /**
     * getAdapterPosition gives the holder's position at click time, which can be
     * RecyclerView.NO_POSITION if the item is being removed.
     */
    private void onItemClicked(Image image, ImageViewHolder viewHolder, View v)
    {
        if (listener != null) {
            listener.onItemClick(image, viewHolder.getAdapterPosition());
        }
    }

    @Override
    public int getItemCount()
    {
        // Items are only shown once their size is known
        return (itemLayoutParams != null) ? images.size() : 0;
    }

    /**
     * The three views are looked up once for each inflated cell and then reused on every bind.
     */
    static class ImageViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView image;
        private ImageView playIcon;
        private ImageView typeIndicator;

        ImageViewHolder(View itemView)
        {
            super(itemView);

            image = itemView.findViewById(com.zendelix.skyline.R.id.image);
            playIcon = itemView.findViewById(R.id.play_icon);
            typeIndicator = itemView.findViewById(R.id.image_type_indicator);
        }
    }
}
