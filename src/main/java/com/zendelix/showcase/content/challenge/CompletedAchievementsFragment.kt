/*
 * Lists a user's completed achievements grouped under year headers. onCreate checks that the
 * arguments say whose profile to show, and it creates the view model. onCreateView builds the list
 * and then observes either the current user or a user loaded by id, both tied to the view's
 * lifecycle. Each user that arrives goes through displayUser, which groups achievements by year in
 * the order met and hands the map to the adapter. The adapter flattens the map into one list of
 * year strings and achievements and picks each row's view by the item's type.
 */
package com.zendelix.showcase.content.challenge

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Priority
import com.zendelix.formatting.FormatterFactory
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.hohetauern.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.ooi.Achievement
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.viewmodel.CurrentUserViewModel
import com.zendelix.showcase.viewmodel.UserProfileByIdViewModel
import com.zendelix.showcase.framework.DividerConfiguration
import com.zendelix.showcase.framework.NavigationRequest
import com.zendelix.showcase.framework.decoration.DividerDecoration
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CompletedAchievementsFragment : NavigationRequest() {

    private var recyclerView: RecyclerView? = null
    private var adapter: AchievementsAdapter? = null
    private var viewModel: UserProfileByIdViewModel? = null

    /**
     * A null user is ignored, so the list keeps whatever it last showed.
     */
    private fun displayUser(user: User?) {
        if (user == null) {
            return
        }

        val achievements = user.achievements
        // LinkedHashMap keeps the years in the order first met in user.achievements, with no
        // sorting. Achievements from 2021, 2021 and 2020 give the keys "2021" then "2020".
        val sections: MutableMap<String, MutableList<Achievement>> = LinkedHashMap()
        achievements.forEach {
            val labels = FormatterFactory.create(requireContext()).createLabels()
            // The achievement time passes through the labels helper, and only its millis are then
            // formatted, as a four-digit year in the default locale.
            val achievedOn = labels.fromMillis(it.achievedAt)
            val formattedDate = SimpleDateFormat("yyyy", Locale.getDefault()).format(Date(achievedOn.millis))

            // The first achievement of a year creates that year's list; later ones from the same
            // year are appended to it.
            val items = sections.getOrPut(formattedDate) {
                mutableListOf()
            }
            items.add(it)
        }

        adapter?.updateItems(sections)
    }

    /**
     * Each row is either a year header or an achievement, told apart by the runtime type of its
     * entry in items.
     */
    class AchievementsAdapter(context: Context) : RecyclerView.Adapter<AchievementsAdapter.AchievementsViewHolder>() {

        private val TYPE_HEADER = 110
        private val TYPE_ACHIEVEMENT = 111

        /**
         * Holds Strings and Achievements mixed together; updateItems replaces the whole list.
         */
        private var items: List<Any> = emptyList()
        private val glideRequests: GlideRequests

        /**
         * One Glide request manager, made from the given context, serves every bound achievement
         * row.
         */
        init {
            glideRequests = OAGlide.with(context)
        }

        override fun onBindViewHolder(holder: AchievementsViewHolder, position: Int) {
            val view = holder.itemView
            val viewType = holder.itemViewType
            // The casts follow the view type taken from the same position, so a header view
            // receives a String and an achievement view an Achievement.
            if (viewType == TYPE_HEADER) {
                (view as HeaderView).setTitle(items[position] as String)
            } else if (viewType == TYPE_ACHIEVEMENT) {
                (view as AchievementView).bind(glideRequests, items[position] as Achievement)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AchievementsViewHolder = when {
            viewType == TYPE_HEADER -> AchievementsViewHolder(HeaderView(parent.context))
            viewType == TYPE_ACHIEVEMENT -> AchievementsViewHolder(AchievementView(parent.context))
            else -> throw ClassCastException("Unknown viewType")
        }

        /**
         * Flattens the map so each key is followed by its achievements. For example, {"2021": [a,
         * b], "2020": [c]} becomes ["2021", a, b, "2020", c], which is five rows.
         */
        fun updateItems(achievements: Map<String, List<Achievement>>) {
            val items: MutableList<Any> = ArrayList()
            for ((key, value) in achievements) {
                items.add(key)
                items.addAll(value)
            }
            this.items = items
            // The whole list is swapped, so every row is rebound.
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = items.size

        /**
         * Any item that is neither a String nor an Achievement throws here.
         */
        override fun getItemViewType(position: Int): Int = when {
            items[position] is String -> TYPE_HEADER
            items[position] is Achievement -> TYPE_ACHIEVEMENT
            else -> throw ClassCastException("Unknown viewType")
        }

        class AchievementsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        class HeaderView(context: Context) : LinearLayout(context) {
            var titleView: TextView

            init {
                // Fills the parent's width, so the white background spans the whole row.
                layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setBackgroundColor(ContextCompat.getColor(context, R.color.oa_white))
                titleView = TextView(context).apply {
                    setTextColor(ContextCompat.getColor(context, R.color.oa_black))
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    val padding = DisplayUtils.dpToPxInt(context, 16f)
                    setPadding(padding, 0, padding, 0)
                }
                addView(titleView)
            }

            fun setTitle(title: String) {
                titleView.text = title
            }
        }

        class AchievementView(context: Context) : LinearLayout(context) {

            lateinit var badgeView: ImageView
            lateinit var title: TextView
            lateinit var completedDate: TextView

            init {
                // With attachToRoot set to true, inflate returns this view, so the layout params
                // and lookups inside run apply to the AchievementView itself.
                LayoutInflater.from(context).inflate(R.layout.list_item_challenges_badges, this, true).run {
                    layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    badgeView = findViewById(R.id.badge_image)
                    title = findViewById(R.id.challenge_name)
                    completedDate = findViewById(R.id.completed_date)
                }
            }

            fun bind(glideRequests: GlideRequests, achievement: Achievement) {
                title.text = achievement.getTitle()

                val labels = FormatterFactory.create(context).createLabels()
                val achievedOn = labels.fromMillis(achievement.achievedAt)
                // Uses the long date style in the default locale, unlike the year-only section
                // headers.
                val formattedDate = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(Date(achievedOn.millis))
                completedDate.text = formattedDate

                // Only the first image is used, so the images list must hold at least one entry.
                val image = achievement.achievement.images[0]
                // Loads at low priority, shows the default badge while loading and on failure, and
                // crops the image to a circle.
                glideRequests.load(OAImage.builder(image).build())
                    .priority(Priority.LOW)
                    .placeholder(R.drawable.ic_badge_default)
                    .error(R.drawable.ic_badge_default)
                    .circleCrop()
                    .into(badgeView)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A user id argument is required only when another user's profile is shown; the own
        // profile observes the current user instead.
        if (arguments == null || (!requireArguments().getBoolean(OWN_PROFILE_REF_TAG, true) && requireArguments().getString(ARG_USER_ID_TAG) == null)) {
            // Throws when there are no arguments, or when they mark another user's profile but
            // carry no user id. A missing own-profile flag counts as the user's own profile.
            throw RuntimeException("Cant be started without id argument")
        }
        // Created here so that onCreateView can use it to load another user's profile by id.
        viewModel = ViewModelProvider(this).get(UserProfileByIdViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_challenges_completed_list, inflater, container)

        // toolbar
        setupToolbar(holder.findViewById(R.id.toolbar) as Toolbar?)

        // content
        adapter = AchievementsAdapter(requireContext())
        // Adds dividers with inset 32 between rows, built with this fragment's context.
        recyclerView = (holder.findViewById(com.zendelix.skyline.R.id.recycler_view) as RecyclerView?)?.apply {
            addItemDecoration(
                DividerDecoration(
                    DividerConfiguration.builder()
                        .inset(32)
                        .visible(true)
                        .build(this@CompletedAchievementsFragment.context)
                )
            )
        }

        val padding = DisplayUtils.dpToPxInt(requireContext(), 16f)
        recyclerView?.setPadding(0, padding, 0, padding)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = adapter

        // The check "!= false" also holds for null arguments or a missing flag, so those cases
        // observe the current user.
        if (arguments?.getBoolean(Companion.OWN_PROFILE_REF_TAG, true) != false) {
            CurrentUserViewModel.forFragment(this as Fragment).observe(viewLifecycleOwner) { user: User? ->
                displayUser(user)
            }
        } else {
            // In the other-profile branch a null id loads nothing; onCreate has already rejected
            // that case.
            arguments?.getString(ARG_USER_ID_TAG)?.let {
                viewModel?.loadUser(it)?.observe(viewLifecycleOwner) { user: User? ->
                    displayUser(user)
                }
            }
        }

        setupView(holder.view)

        return holder.view
    }

    companion object {

        private const val ARG_USER_ID_TAG = "user_id"
        private const val OWN_PROFILE_REF_TAG = "arg_own_profile_ref_tag"

        @JvmStatic
        fun newInstance(userId: String?, isOwnProfile: Boolean = true) = CompletedAchievementsFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.community_achievements)
                putString(ARG_USER_ID_TAG, userId)
                putBoolean(OWN_PROFILE_REF_TAG, isOwnProfile)
            }
        }
    }
}
