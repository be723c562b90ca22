package com.zendelix.sdk.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import com.zendelix.hohetauern.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers.
 */
public final class StringUtils
{
	private StringUtils()
	{
	}

	/**
	 * Replaces the matches of {@code regex} in {@code input} by {@code replacement} (which may refer
	 * to groups as {@code $1}).
	 *
	 * @param ignoreCase whether the pattern matches case-insensitively
	 * @param firstOnly  whether only the first match is replaced
	 */
	public static String replacingPattern(String input, String regex, String replacement, boolean ignoreCase, boolean firstOnly)
	{
		Matcher matcher = Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE : 0).matcher(input);
		return firstOnly ? matcher.replaceFirst(replacement) : matcher.replaceAll(replacement);
	}

	/**
	 * Puts {@code text} on the clipboard and tells the user so.
	 */
	public static void copyToClipboardAndShowToast(Context context, String text)
	{
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard != null) {
			clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
			Toast.makeText(context, R.string.sdk_copied_to_clipboard, Toast.LENGTH_SHORT).show();
		}
	}
}
