package com.zendelix.sdk.objects.search;

/**
 * Classes that implement this can be passed as a method argument into {@link Suggestion#apply(ISuggestionAction)}
 * which decides the method overload. It is used to implement the Visitor pattern.
 */
public interface ISuggestionAction
{

	/**
	 * Handle {@link OoiSuggestion}.
	 *
	 * @param suggestion The suggestion object.
	 */
	void handle(OoiSuggestion suggestion);

	/**
	 * Handle {@link CoordinateSuggestion}.
	 *
	 * @param suggestion The suggestion object.
	 */
	void handle(CoordinateSuggestion suggestion);

	/**
	 * Handle {@link LocationSuggestion}.
	 *
	 * @param suggestion The suggestion object.
	 */
	void handle(LocationSuggestion suggestion);

	/**
	 * Handle {@link SearchSuggestion}.
	 *
	 * @param suggestion The suggestion object.
	 */
	void handle(SearchSuggestion suggestion);

}
