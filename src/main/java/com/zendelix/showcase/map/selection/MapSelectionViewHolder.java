/*
 * Binds the shared views of a map selection row. bindItem with the selected flag picks colours by
 * selection state. By access level, it turns the label into the title followed by a user or pro
 * icon; for pay features it restyles the label as a price button that fills in once billing data
 * arrives. The single-argument bindItem sets the enabled state, the dimming, the icon and the (i)
 * help button that opens the item's knowledge page. The views are looked up once by id in the
 * constructor and reused for every bind.
 */
package com.zendelix.showcase.map.selection;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.LayoutRes;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.zendelix.hohetauern.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.showcase.content.verbose.KnowledgePageFragment;
import com.zendelix.showcase.framework.navigation.NavigationActions;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.framework.adapter.BaseViewHolder;
import com.zendelix.showcase.framework.membership.LiveDataKt;
import com.zendelix.showcase.purchase.BillingManager;
import com.zendelix.showcase.purchase.Sku;
import com.zendelix.framework.display.DisplayUtils;

abstract class  MapSelectionViewHolder extends BaseViewHolder<MapSelectionItem> {

    private final TextView titleView;
    /**
     * Label that replaces the title for access-level rows, or shows a price for pay-feature rows.
     */
    private final TextView proInfoView;
    private final TextView helpInfoView;
    private final ImageView borderView;
    private final ImageView iconView;
    private final BaseDialogFragment dialog;
    /**
     * Billing manager queried for SKU price data; it is used only for pay-feature rows.
     */
    private final BillingManager listener;

    MapSelectionViewHolder(@LayoutRes int resId, Context context, GlideRequests requests, ViewGroup parent,final BaseDialogFragment dialog,final BillingManager listener
    ) {
        super(resId, context, requests, parent);
        titleView = getHolder().findViewById(R.id.title);
        proInfoView = getHolder().findViewById(R.id.pro_info_label);

        helpInfoView = getHolder().findViewById(R.id.help_info_label);
        borderView = getHolder().findViewById(R.id.border_imageview);
        iconView = getHolder().findViewById(R.id.icon);
        this.dialog = dialog;
        this.listener = listener;
    }

    /**
     * @param selected whether the item is selected
     */
    @Override
    public void bindItem(final MapSelectionItem item, final boolean selected) {

        // Show the title if set, otherwise the count if set.

        if (item.hasTitle()) {
            titleView.setVisibility(VISIBLE);
            titleView.setText(item.getTitle());
            // Locked rows are dimmed to 0.3 alpha.
            titleView.setAlpha(item.isActive() ? 1.0f : 0.3f);
        } else {

            if (item.hasCount()) {
                titleView.setVisibility(VISIBLE);
                titleView.setText(item.getCount());
                titleView.setAlpha(item.isActive() ? 1.0f : 0.3f);
            } else {
                titleView.setVisibility(GONE);
            }

        }


        // Enabled selected rows get the border and blue colours; unselected and disabled rows take
        // the black branch below.
        if(item.isEnabled() && selected) {
            borderView.setBackgroundResource(R.drawable.map_selection_border);
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_icon_font_icon_blue));

            // In both branches, each of access levels 0, 1 and 2 hides the title view and shows
            // the title with a 16dp icon in proInfoView. Any other level falls through to the pay
            // feature check.
            if(item.getAccessLevel() == 0){
                proInfoView.setVisibility(VISIBLE);
                titleView.setVisibility(GONE);
                proInfoView.setTextColor(ContextCompat.getColor(getContext(),R.color.oa_icon_font_icon_blue));
                Drawable image = getContext().getResources().getDrawable(R.drawable.ic_user_blue);
                image.setBounds(0, 0, DisplayUtils.dpToPxInt(getContext(), 16), DisplayUtils.dpToPxInt(getContext(), 16));
                // The trailing space is the slot for the icon: the title "Summer" becomes 7
                // characters, and the span covers index 6 to 7.
                SpannableString ss = new SpannableString(item.getTitle() + " ");
                ss.setSpan(new ImageSpan(image, ImageSpan.ALIGN_BASELINE), ss.length()-1, ss.length(), 0);

                proInfoView.setText( ss,  TextView.BufferType.SPANNABLE);
            }else if(item.getAccessLevel() == 1){
                proInfoView.setVisibility(VISIBLE);
                titleView.setVisibility(GONE);

                proInfoView.setTextColor(ContextCompat.getColor(getContext(),R.color.oa_icon_font_icon_blue));
                SpannableString ss = new SpannableString(item.getTitle() + " ");
                if(item.isActive()) {

                    Drawable image = getContext().getResources().getDrawable(R.drawable.ic_pro_checked_blue);
                    image.setBounds(0, 0, DisplayUtils.dpToPxInt(getContext(), 16), DisplayUtils.dpToPxInt(getContext(), 16));
                    ss.setSpan(new ImageSpan(image, ImageSpan.ALIGN_BASELINE), ss.length()-1, ss.length(), 0);
                    proInfoView.setText( ss,  TextView.BufferType.SPANNABLE);
                }else{
                    // A locked pro row loses its selection border and turns black even though it
                    // is selected.
                    borderView.setBackgroundResource(0);
                    proInfoView.setTextColor(ContextCompat.getColor(getContext(),R.color.oa_black));
                    Drawable image = getContext().getResources().getDrawable(R.drawable.ic_pro_24dp);
                    image.setBounds(0, 0, DisplayUtils.dpToPxInt(getContext(), 16), DisplayUtils.dpToPxInt(getContext(), 16));
                    ss.setSpan(new ImageSpan(image, ImageSpan.ALIGN_BASELINE), ss.length()-1, ss.length(), 0);
                    proInfoView.setText( ss,  TextView.BufferType.SPANNABLE);
                }

            }else if(item.getAccessLevel() == 2){
                proInfoView.setVisibility(VISIBLE);
                titleView.setVisibility(GONE);
                proInfoView.setTextColor(ContextCompat.getColor(getContext(),R.color.oa_icon_font_icon_blue));
                SpannableString ss = new SpannableString(item.getTitle() + " ");
                if(item.isActive()) {
                    Drawable image = getContext().getResources().getDrawable(R.drawable.ic_pro_checked_blue);
                    image.setBounds(0, 0, DisplayUtils.dpToPxInt(getContext(), 16), DisplayUtils.dpToPxInt(getContext(), 16));
                    ss.setSpan(new ImageSpan(image, ImageSpan.ALIGN_BASELINE), ss.length()-1, ss.length(), 0);
                    proInfoView.setText( ss,  TextView.BufferType.SPANNABLE);
                }else{
                    borderView.setBackgroundResource(0);
                    proInfoView.setTextColor(ContextCompat.getColor(getContext(),R.color.oa_black));
                    Drawable image = getContext().getResources().getDrawable(R.drawable.ic_pro_24dp);
                    image.setBounds(0, 0, DisplayUtils.dpToPxInt(getContext(), 16), DisplayUtils.dpToPxInt(getContext(), 16));
                    ss.setSpan(new ImageSpan(image, ImageSpan.ALIGN_BASELINE), ss.length()-1, ss.length(), 0);
                    proInfoView.setText( ss,  TextView.BufferType.SPANNABLE);
                 }

            }else if(item.getPayFeature() != null){

               // The label stays hidden until a price arrives; when the pay feature maps to no
               // SKU, nothing else is done.
               Sku sku = Sku.fromRawValue(item.getPayFeature().getName());
                proInfoView.setVisibility(GONE);
              if(sku != null) {
                  proInfoView.setAllCaps(false);
                  proInfoView.setTextSize(14);
                  proInfoView.setText("");
                  proInfoView.setTextColor(ContextCompat.getColor(proInfoView.getContext(), R.color.oa_white));
                  proInfoView.setBackgroundResource(R.drawable.blue_button);
                  // Only locked rows look up a price, and nothing is queried while the dialog has
                  // no context. observeOnce delivers one result to showProInfo.
                  if(!item.isActive()) {
                      LifecycleOwner lifecycleOwner = dialog.getLifecycleHolder();
                      Context context = dialog.getContext();
                      if (context != null) {
                          LiveDataKt.observeOnce(listener.querySkuData(sku.getStoreId(context), sku.getSkuType(context)), lifecycleOwner, this::showProInfo);
                      }
                  }
              }
            }else {
                proInfoView.setVisibility(GONE);
            }

        } else {
            // Rows that are unselected or disabled get no border and black text and icons.
            borderView.setBackgroundResource(0);
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_black));
            if(item.getAccessLevel() == 0){
                proInfoView.setVisibility(VISIBLE);
                titleView.setVisibility(GONE);
                proInfoView.setTextColor(ContextCompat.getColor(getContext(),R.color.oa_black));
                Drawable image = getContext().getResources().getDrawable(R.drawable.ic_user_alt);
                image.setBounds(0, 0, DisplayUtils.dpToPxInt(getContext(), 16), DisplayUtils.dpToPxInt(getContext(), 16));
                SpannableString ss = new SpannableString(item.getTitle() + " ");
                ss.setSpan(new ImageSpan(image, ImageSpan.ALIGN_BASELINE), ss.length()-1, ss.length(), 0);
                proInfoView.setText( ss,  TextView.BufferType.SPANNABLE);
            }else if(item.getAccessLevel() == 1){
                proInfoView.setVisibility(VISIBLE);
                titleView.setVisibility(GONE);

                proInfoView.setTextColor(ContextCompat.getColor(getContext(),R.color.oa_black));
                SpannableString ss = new SpannableString(item.getTitle() + " ");
                if(item.isActive()) {

                    Drawable image = getContext().getResources().getDrawable(R.drawable.ic_pro_checked_black);
                    image.setBounds(0, 0, DisplayUtils.dpToPxInt(getContext(), 16), DisplayUtils.dpToPxInt(getContext(), 16));
                    ss.setSpan(new ImageSpan(image, ImageSpan.ALIGN_BASELINE), ss.length()-1, ss.length(), 0);
                    proInfoView.setText( ss,  TextView.BufferType.SPANNABLE);
                }else {
                    Drawable image = getContext().getResources().getDrawable(R.drawable.ic_pro_24dp);
                    image.setBounds(0, 0, DisplayUtils.dpToPxInt(getContext(), 16), DisplayUtils.dpToPxInt(getContext(), 16));
                    ss.setSpan(new ImageSpan(image, ImageSpan.ALIGN_BASELINE), ss.length()-1, ss.length(), 0);
                    proInfoView.setText( ss,  TextView.BufferType.SPANNABLE);
                }
            }else if(item.getAccessLevel() == 2){
                proInfoView.setVisibility(VISIBLE);
                titleView.setVisibility(GONE);
                SpannableString ss = new SpannableString(item.getTitle() + " ");
                proInfoView.setTextColor(ContextCompat.getColor(getContext(),R.color.oa_black));

                if(item.isActive()) {
                    Drawable image = getContext().getResources().getDrawable(R.drawable.ic_pro_checked_black);
                    image.setBounds(0, 0, DisplayUtils.dpToPxInt(getContext(), 16), DisplayUtils.dpToPxInt(getContext(), 16));
                    ss.setSpan(new ImageSpan(image, ImageSpan.ALIGN_BASELINE), ss.length()-1, ss.length(), 0);
                    proInfoView.setText( ss,  TextView.BufferType.SPANNABLE);
                }else{
                    // Unselected locked level 2 rows use the pro-plus icon, whereas level 1 rows
                    // use the plain pro icon.
                    Drawable image = getContext().getResources().getDrawable(R.drawable.ic_pro_plus_black_24dp);
                    image.setBounds(0, 0, DisplayUtils.dpToPxInt(getContext(), 16), DisplayUtils.dpToPxInt(getContext(), 16));
                    ss.setSpan(new ImageSpan(image, ImageSpan.ALIGN_BASELINE), ss.length()-1, ss.length(), 0);
                    proInfoView.setText( ss,  TextView.BufferType.SPANNABLE);
                }
            }else if(item.getPayFeature() != null){

                Sku sku = Sku.fromRawValue(item.getPayFeature().getName());
                proInfoView.setVisibility(GONE);
               if(sku != null) {
                   proInfoView.setAllCaps(false);
                   proInfoView.setTextSize(14);
                   proInfoView.setText("");
                   proInfoView.setTextColor(ContextCompat.getColor(proInfoView.getContext(), R.color.oa_white));
                   proInfoView.setBackgroundResource(R.drawable.blue_button);

                   if(!item.isActive()) {
                       LifecycleOwner lifecycleOwner = dialog.getLifecycleHolder();
                       Context context = dialog.getContext();
                       if (context != null) {

                           // The same single price lookup as in the selected branch, delivered to
                           // showInfo.
                           LiveDataKt.observeOnce(listener.querySkuData(sku.getStoreId(context), sku.getSkuType(context)), lifecycleOwner, this::showInfo);
                       }
                   }
               }
            }else {
                proInfoView.setVisibility(GONE);
            }
        }
    }
    /**
     * Shows the price only when the data and its price are present and the availability is
     * AVAILABLE; otherwise the label stays hidden as bindItem left it.
     */
    private void showProInfo(BillingManager.SkuData skuData) {
        if (skuData != null && skuData.getPrice() != null && skuData.getAvailability() == BillingManager.Availability.AVAILABLE) {
            proInfoView.setVisibility(VISIBLE);
            proInfoView.setText( skuData.getPrice());
        }
    }

    /**
     * Callback for unselected rows, with the same checks and output as showProInfo.
     */
    private void showInfo(BillingManager.SkuData skuData) {
        if (skuData != null && skuData.getPrice() != null && skuData.getAvailability() == BillingManager.Availability.AVAILABLE) {
            proInfoView.setVisibility(VISIBLE);
            proInfoView.setText( skuData.getPrice());
        }
    }

    protected float getItemAlpha(MapSelectionItem item) {
        // Full opacity only when the row is both enabled and active; for example, an enabled
        // locked row gets 0.3.
        return item.isEnabled() && item.isActive() ? 1f : 0.3f;
    }

    /**
     * Subclasses that override this must call super, so that the enabled state, alpha, icon and
     * help button are still set.
     */
    @CallSuper
    @Override
    public void bindItem(final MapSelectionItem item) {
        getHolder().getItemView().setEnabled(item.isEnabled());

        float alpha = getItemAlpha(item);
        titleView.setAlpha(alpha);
        proInfoView.setAlpha(alpha);

        if (item.getIconUrl() != null) {
            // Icons load through the shared Glide requests, and rows without a URL hide the icon
            // view.
            getRequests().load(item.getIconUrl()).into(iconView);
        }
        iconView.setVisibility(item.getIconUrl() != null ? VISIBLE : GONE);

        // The (i) button, hidden when there is no info id
        if (item.getInfoId() != null) {
            helpInfoView.setVisibility(VISIBLE);
            helpInfoView.setOnClickListener(view -> openInfo(item, view));
            // The content description is the title view's current text followed by the information
            // string resource.
            helpInfoView.setContentDescription(titleView.getText() + " " + getString(R.string.information));
        } else {
            // INVISIBLE, unlike GONE, keeps the button's space in the layout.
            helpInfoView.setVisibility(INVISIBLE);
        }
    }

    private void openInfo(final MapSelectionItem item, final View view) {
        // Opens the knowledge page for the item's info id as a verbose dialog from the host
        // dialog.
        NavigationActions.showDialogVerbose(dialog, new KnowledgePageFragment.Config(item.getInfoId()));
    }

}
