/*
 * Builds small labelled chips for tags, difficulty ratings and skiing techniques and renders them
 * into PropertyView instances. Each item holds either a string resource id or literal text, plus
 * optional background and divider color resources that the companion factories fill in from SDK
 * objects. createView builds a new PropertyView and bindView styles an existing one, and both do
 * nothing when the item has no text.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.zendelix.hohetauern.R
import com.zendelix.sdk.objects.ooi.Difficulty
import com.zendelix.sdk.objects.ooi.DifficultyLabel
import com.zendelix.sdk.objects.ooi.SkiingTechnique
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.content.verbose.views.PropertyView

class PropertyItem {
	private var textResId: Int = 0
	private var text: String? = null
	private var colorResId: Int = 0
	private var dividerColor: Int = 0

	constructor(property: Tag) {
		text = property.title
	}

	/**
	 * Unknown or unlisted labels leave both the resource id and the text empty, so the item has no
	 * text and createView returns null.
	 */
	private constructor(difficultyLabel: DifficultyLabel) {
		text = null
		textResId = when (difficultyLabel) {
			DifficultyLabel.EASY -> R.string.difficulty_easy
			DifficultyLabel.MODERATE -> R.string.difficulty_medium
			DifficultyLabel.DIFFICULT -> R.string.difficulty_difficult
			else -> 0
		}
		setColorFromLabel(difficultyLabel)
	}

	fun setColorResId(colorResId: Int) {
		this.colorResId = colorResId
	}

	fun setDividerColor(dividerColor: Int) {
		this.dividerColor = dividerColor
	}

	val hasText: Boolean
		get() = textResId > 0 || !text.isNullOrEmpty()

	fun createView(context: Context, isInset: Boolean = false): View? {
		if (hasText) {
			val propertyView = PropertyView(context)
			bindView(context, propertyView, isInset)
			return propertyView
		}
		return null
	}

	/**
	 * Returns false and leaves the view untouched when there is no text or no view; it returns
	 * true once the view has been styled.
	 */
	fun bindView(context: Context, propertyView: PropertyView?, isInset: Boolean): Boolean {
		if (!hasText || propertyView == null) {
			return false
		}

		// A resource id wins over literal text; items built from tags keep textResId at 0, so
		// their title is used.
		val text = if (textResId > 0) context.resources.getString(textResId) else text ?: ""
		// Colored backgrounds get white text, white or missing backgrounds get black text
		val textColorResId = if (colorResId > 0 && colorResId != R.color.oa_white) R.color.oa_white else R.color.oa_black
		// The border falls back from the divider color to the background color, then to the gray
		// divider. A fromDifficulty item has a white background and a black divider, so it gets a
		// black border and, because the background is white, black text.
		val borderColorResId = if (dividerColor > 0) dividerColor else if (colorResId > 0) colorResId else R.color.oa_gray_divider
		propertyView ?: return false
		propertyView.showStyledText(
			text ?: context.getString(textResId),
			ContextCompat.getColor(context, borderColorResId),
			ContextCompat.getColor(context, textColorResId),
			isInset
		)
		return true
	}

	private fun setColorFromLabel(difficultyLabel: DifficultyLabel) {
		colorResId = when (difficultyLabel) {
			DifficultyLabel.EASY -> R.color.oa_difficulty_easy
			DifficultyLabel.MODERATE -> R.color.oa_difficulty_moderate
			DifficultyLabel.DIFFICULT -> R.color.oa_difficulty_difficult
			else -> 0
		}
	}

	companion object {

		@JvmStatic
		fun fromText(text: String): PropertyItem {
			return PropertyItem(Tag.builder().title(text).build() as Tag)
		}

		@JvmStatic
		fun fromDifficulty(difficulty: Difficulty): PropertyItem? {
			// Difficulties on the default scale yield no item and are dropped by fromTour; any
			// other difficulty shows its raw value as text.
			if ("defaultDifficultyScale" == difficulty.type) {
				return null
			} else {
				return fromText(difficulty.value.toString()).also {
					it.setColorResId(R.color.oa_white)
					it.setDividerColor(R.color.oa_black)
				}
			}
		}

		@JvmStatic
		fun fromTags(properties: List<Tag>): List<PropertyItem> {
			return properties.map {
				PropertyItem(it)
			}
		}

		@JvmStatic
		fun fromTourSnippet(tourSnippet: TourSnippet): PropertyItem {
			// A snippet without rating info maps to UNKNOWN, which yields an item with no text.
			return PropertyItem(if (tourSnippet.ratingInfo != null) tourSnippet.ratingInfo.difficultyLabel else DifficultyLabel.UNKNOWN)
		}

		@JvmStatic
		fun fromTour(tour: Tour): List<PropertyItem> {
			return tour.difficulties?.mapNotNull { fromDifficulty(it) } ?: emptyList()
		}

		@JvmStatic
		fun fromSkiingTechniques(context: Context, skiingTechniques: Set<SkiingTechnique>): List<PropertyItem> {
			// Output order follows the set's iteration order; techniques other than classic and
			// skating show the generic unknown string.
			return skiingTechniques.map {
				val textRes = when (it) {
					SkiingTechnique.CLASSIC -> R.string.classic
					SkiingTechnique.SKATING -> R.string.skating
					else -> com.zendelix.skyline.R.string.unknown
				}
				fromText(context.getString(textRes))
			}
		}
	}
}
