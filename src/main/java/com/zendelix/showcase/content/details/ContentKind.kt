package com.zendelix.showcase.content.details

/**
 * The description texts of a content object, one per text field of its Texts. The names double as
 * argument keys of the editor sub-forms.
 */
enum class ContentKind {
    SHORT,
    LONG,
    DIRECTIONS,
    STARTING_POINT,
    DESTINATION,
    TERMS,
    TIP,
    SAFETY_GUIDELINES,
    EQUIPMENT,
    ADDITIONAL_INFO
}
