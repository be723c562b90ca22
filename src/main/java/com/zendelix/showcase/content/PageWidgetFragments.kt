/*
 * Turns a list of page widget items into fragments and stacks them in one container using a single
 * FragmentTransaction. Both public entry points pass their arguments to addFragments. It walks the
 * items in order, skips any whose tag the FragmentManager already holds, puts an invisible spacer
 * before most widgets, and adds an ad banner after every third position. A fresh
 * ItemFragmentCreator converts each item; its handle overloads set the fragment for the item's
 * concrete type. The transaction is returned without being committed, so the caller must commit
 * it.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.widget.LinearLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.core.text.HtmlCompat
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.project.PageWidgetButtonItem
import com.zendelix.sdk.objects.project.PageWidgetDatalistItem
import com.zendelix.sdk.objects.project.PageWidgetDividerItem
import com.zendelix.sdk.objects.project.PageWidgetGalleryItem
import com.zendelix.sdk.objects.project.PageWidgetImageItem
import com.zendelix.sdk.objects.project.PageWidgetItem
import com.zendelix.sdk.objects.project.PageWidgetItemAction
import com.zendelix.sdk.objects.project.PageWidgetMapItem
import com.zendelix.sdk.objects.project.PageWidgetTeaserItem
import com.zendelix.sdk.objects.project.PageWidgetTextItem
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.gallery.ImageSliderFragment
import com.zendelix.showcase.content.snippet.Snippet
import com.zendelix.showcase.content.snippet.SnippetListFragment
import com.zendelix.showcase.content.teaser.ButtonWidgetFragment
import com.zendelix.showcase.content.teaser.DividerWidgetFragment
import com.zendelix.showcase.content.teaser.StaticMapWidgetFragment
import com.zendelix.showcase.content.teaser.TeaserWidgets
import com.zendelix.showcase.framework.AdMobBannerFragment
import com.zendelix.showcase.framework.AdMobBanners
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DividerConfiguration
import com.zendelix.showcase.framework.DividerFragment

object PageWidgetFragments {

    /**
     * Passes a null page type and a null transaction, so a new transaction is always begun, ads
     * are always on, and banners always use EXTERNAL.
     */
    @JvmStatic
    fun addWidgets(
        context: Context,
        items: List<PageWidgetItem>,
        fragmentManager: FragmentManager,
        containerResId: Int,
        fragmentTagPrefix: String?
    ): FragmentTransaction = addFragments(context, items, null, fragmentManager, null, containerResId, fragmentTagPrefix, true)

    /**
     * Uses the layout's view id as the container. A caller can pass its own transaction to batch
     * these adds with other operations; with null, a new one is begun.
     */
    @JvmStatic
    fun addWidgetsToLayout(
        context: Context,
        items: List<PageWidgetItem>,
        projectPageType: ProjectPage.Type,
        fragmentManager: FragmentManager,
        transaction: FragmentTransaction?,
        linearLayout: LinearLayout,
        fragmentTagPrefix: String,
        showAds: Boolean = true
    ): FragmentTransaction = addFragments(context, items, projectPageType, fragmentManager, transaction, linearLayout.id, fragmentTagPrefix, showAds)

    /**
     * Each widget gets the tag prefix, an underscore and its list index, e.g. prefix "page" at
     * index 2 gives "page_2"; with a null prefix the bare index "2" is used, so two unprefixed
     * calls on one FragmentManager produce the same tags.
     */
    private fun addFragments(
        context: Context,
        widgets: List<PageWidgetItem>,
        pageType: ProjectPage.Type?,
        fragmentManager: FragmentManager,
        transaction: FragmentTransaction?,
        containerResId: Int,
        fragmentTagPrefix: String?,
        showAds: Boolean
    ): FragmentTransaction {
        // Reuses the caller's transaction when one is given, otherwise begins a new one.
        val addTransaction = transaction ?: fragmentManager.beginTransaction()
        // Sequence number handed to each banner, starting at 1 and counting up only within this
        // call.
        var numTeaser = 1

        widgets.forEachIndexed { index, pageWidgetItem ->
            val fragmentTag = if (fragmentTagPrefix != null) fragmentTagPrefix + "_" + index else index.toString()
            // A tag the manager already knows marks the widget as present, so running this again
            // keeps the existing fragments instead of duplicating them.
            val fragment = fragmentManager.findFragmentByTag(fragmentTag)
            // The early return skips the rest of this iteration, so no divider or banner is added
            // for an index whose widget already exists.
            if (fragment != null) {
                // Already added
                return@forEachIndexed
            }

            // Create widget fragment
            val widgetFragment = createFragment(pageWidgetItem, pageType)

            // Add divider
            if (index == 0 || widgets[index - 1].type != PageWidgetItem.Type.TEXT) {
                // A spacer goes before the first item and before every item whose predecessor is
                // not TEXT. For example, types IMAGE, TEXT, MAP get spacers before index 0 and
                // index 1 but none before MAP, because it follows a TEXT item.
                val dividerConfiguration = DividerConfiguration.builder()
                    .height(64)
                    .visible(false)
                    .marginTop(16)
                    .inset(0)
                    .build(context)
                // The spacer is added without a tag, so the lookup above never finds it, and it is
                // added even when the widget fragment turns out null.
                addTransaction.add(containerResId, DividerFragment.newInstance(dividerConfiguration))
            }

            // Null when no handler set a fragment, for example a gallery item without an
            // appearance; the spacer and banner for this index are still added.
            if (widgetFragment != null) {
                // Add widget
                addTransaction.add(containerResId, widgetFragment, fragmentTag)
            }

            // Counts by list position, so banners follow indexes 2, 5, 8 and get numbers 1, 2, 3,
            // provided none of those iterations returned early above.
            if (showAds && (index + 1) % 3 == 0) {
                // Only DISCOVER_PAGE maps to DISCOVER; every other type, and null, maps to
                // EXTERNAL.
                val bannerType = when (pageType) {
                    ProjectPage.Type.DISCOVER_PAGE -> AdMobBanners.BannerType.DISCOVER
                    else -> AdMobBanners.BannerType.EXTERNAL
                }

                // Add banner
                addTransaction.add(containerResId, AdMobBannerFragment.newInstance(bannerType, numTeaser++))
            }
        }

        return addTransaction
    }

    /**
     * A new creator per item keeps one item's result from leaking into the next. The method
     * returns whatever a handle overload stored during apply, or null if none was set.
     */
    private fun createFragment(pageWidget: PageWidgetItem, pageType: ProjectPage.Type?): BaseFragment? {
        val itemFragmentCreator = ItemFragmentCreator(pageType)
        pageWidget.apply(itemFragmentCreator)

        return itemFragmentCreator.fragment
    }

    /**
     * Receives items through the PageWidgetItemAction callbacks. The page type changes only how
     * datalist items are laid out and whether they get the bookmark menu.
     */
    private class ItemFragmentCreator(private val pageType: ProjectPage.Type?) : PageWidgetItemAction {
        /**
         * Starts null and can be written only by the handle methods.
         */
        var fragment: BaseFragment? = null
            private set

        override fun handle(imageItem: PageWidgetImageItem) {
            fragment = ImageSliderFragment.newInstance(
                true,
                imageItem.title,
                imageItem.htmlText,
                CollectionUtils.wrap(imageItem.image),
                5
            )
        }

        /**
         * Text items use the same slider fragment as image items, with null in place of images.
         */
        override fun handle(textItem: PageWidgetTextItem) {
            fragment = ImageSliderFragment.newInstance(
                true,
                textItem.title,
                textItem.htmlText,
                null
            )
        }

        /**
         * Kotlin's definite assignment means every branch below must assign all six vals, or the
         * code will not compile; a new branch has to set each of them.
         */
        override fun handle(datalistItem: PageWidgetDatalistItem) {
            val layoutStyle: Int
            val subtitlesUnder: Boolean
            val showSlider: Boolean
            val orientation: Int
            val showImage: Boolean
            val showSubtitles: Boolean

            // Try to find pattern based on item count
            if (datalistItem.dataIds.size == 1) {
                layoutStyle = 9
                subtitlesUnder = false
                showSlider = true
                orientation = 0
                showImage = false
                showSubtitles = false
            } else {
                when (datalistItem.appearance) {
                    PageWidgetDatalistItem.Appearance.LIST_SNIPPET -> {
                        // LIST_SNIPPET is the only appearance that depends on the page type: mode
                        // 1 on challenges pages and mode 10 elsewhere, both with orientation 1.
                        when (pageType) {
                            // Challenges page
                            ProjectPage.Type.CHALLENGES_PAGE -> {
                                layoutStyle = 1
                                subtitlesUnder = false
                                showSlider = false
                                orientation = 1
                                showImage = false
                                showSubtitles = false
                            }
                            else -> {
                                layoutStyle = 10
                                subtitlesUnder = true
                                showSlider = false
                                orientation = 1
                                showImage = true
                                showSubtitles = false
                            }
                        }
                    }
                    // SINGLE_SLIDER and IMAGE_SNIPPET share mode 7.
                    PageWidgetDatalistItem.Appearance.SINGLE_SLIDER,
                    PageWidgetDatalistItem.Appearance.IMAGE_SNIPPET -> {
                        layoutStyle = 7
                        subtitlesUnder = false
                        showSlider = false
                        orientation = 0
                        showImage = false
                        showSubtitles = true
                    }
                    PageWidgetDatalistItem.Appearance.FLAT_SNIPPET -> {
                        layoutStyle = 8
                        subtitlesUnder = false
                        showSlider = false
                        orientation = 0
                        showImage = false
                        showSubtitles = true
                    }
                    // TILE_SLIDER and TILE_SNIPPET share mode 3.
                    PageWidgetDatalistItem.Appearance.TILE_SLIDER,
                    PageWidgetDatalistItem.Appearance.TILE_SNIPPET -> {
                        layoutStyle = 3
                        subtitlesUnder = false
                        showSlider = false
                        orientation = 0
                        showImage = true
                        showSubtitles = false
                    }
                    PageWidgetDatalistItem.Appearance.SNIPPET_SLIDER_LARGE -> {
                        layoutStyle = 6
                        subtitlesUnder = false
                        showSlider = false
                        orientation = 0
                        showImage = true
                        showSubtitles = false
                    }
                    else -> {
                        // Any appearance not matched above falls back to mode 5.
                        layoutStyle = 5
                        subtitlesUnder = false
                        showSlider = false
                        orientation = 0
                        showImage = true
                        showSubtitles = false
                    }
                }
            }
            // The rows show their titles and texts as the mode lays them out; the list has no
            // separate subtitle placement.
            val snippetListOptions = SnippetListFragment.newBuilder()
                .setMode(layoutStyle)
                .setNestedScrolling(false)
                // remove bookmark menu if challengePage
                .setActionMenus(*(when (pageType) {
                    // Spreading an empty array sets no action menus, so lists on challenges pages
                    // have no bookmark menu.
                    ProjectPage.Type.CHALLENGES_PAGE -> intArrayOf()
                    else -> intArrayOf(R.menu.bookmark_menu)
                }))
                .setListIds(CollectionUtils.asIdList(datalistItem.dataIds))
                .setOrientation(orientation)
            // The HTML text is converted to plain text in compact mode, so markup is dropped; a
            // null htmlText leaves the description null.
            fragment = Snippet.builder()
                .setTitle(datalistItem.title)
                .setDescription(datalistItem.htmlText?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT).toString() })
                .setListBuilder(snippetListOptions)
                .build()
        }

        /**
         * Teaser, map, divider and button items each pass the whole item to their fragment's
         * factory.
         */
        override fun handle(pageWidgetTeaserItem: PageWidgetTeaserItem) {
            fragment = TeaserWidgets.newInstance(pageWidgetTeaserItem)
        }

        override fun handle(pageWidgetMapItem: PageWidgetMapItem) {
            fragment = StaticMapWidgetFragment.newInstance(pageWidgetMapItem)
        }

        override fun handle(pageWidgetDividerItem: PageWidgetDividerItem) {
            fragment = DividerWidgetFragment.newInstance(pageWidgetDividerItem)
        }

        override fun handle(pageWidgetButtonItem: PageWidgetButtonItem) {
            fragment = ButtonWidgetFragment.newInstance(pageWidgetButtonItem)
        }

        override fun handle(pageWidgetGalleryItem: PageWidgetGalleryItem) {
            // Without an appearance the handler returns early, so fragment stays null and no
            // widget is added for this item.
            val appearance = pageWidgetGalleryItem.appearance ?: return
            // Used as an expression on a non-null enum, this when must cover every Appearance
            // value, so adding a new value fails to compile until it is mapped here.
            val (layoutStyle, showSubtitle) = when (appearance) {
                PageWidgetGalleryItem.Appearance.GALLERY_SINGLE_SLIDER,
                PageWidgetGalleryItem.Appearance.GALLERY_TEASER_LARGE -> Pair(7, true)
                PageWidgetGalleryItem.Appearance.GALLERY_SLIDER_MEDIUM -> Pair(6, true)
                PageWidgetGalleryItem.Appearance.GALLERY_SQUARE_GRID -> Pair(3, false)
            }
            fragment = Snippet.builder()
                .setTitle(pageWidgetGalleryItem.title)
                .setListBuilder(
                    SnippetListFragment.newBuilder()
                        .setMode(layoutStyle)
                        .setShowCopyrights(showSubtitle)
                        .setNestedScrolling(false)
                        .setListIds(CollectionUtils.asIdList(pageWidgetGalleryItem.dataIds))
                        .setShowTitles(false)
                        .setSwipeToRefresh(false)
                        .setOrientation(0)
                )
                .build()
        }
    }

}
