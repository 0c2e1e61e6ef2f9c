package com.alrelio.wemission.message.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.alrelio.wemission.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoji table of the app: turns face codes such as "[angry]" in text into images, and builds the
 * pages of the emoji pager (7 columns, 3 rows, the last cell of each page is the delete key).
 */
public class FaceConversionUtil {

	/**
	 * 20 faces plus the delete key make 21 cells, the 7 by 3 grid of a page.
	 */
	private static final int PAGE_SIZE = 20;

	/**
	 * CODES and FACES are parallel: CODES[i] is the code of FACES[i], so both need the same length
	 * and order.
	 */
	private static final String[] CODES = { "[angry]", "[bad_smile]", "[blink]", "[cool_boy]", "[cry]",
			"[disappoint]", "[dizzy]", "[er]", "[evil]", "[grin]", "[joyful]", "[kiss]", "[laugh]",
			"[obsessed]", "[shocked]", "[shy]", "[sleep]", "[sweat]", "[tears_joy]", "[tongue_out]",
			"[whimper]", "[wire]", "[worry]" };

	private static final int[] FACES = { R.drawable.angry, R.drawable.bad_smile, R.drawable.blink,
			R.drawable.cool_boy, R.drawable.cry, R.drawable.disappoint, R.drawable.dizzy, R.drawable.er,
			R.drawable.evil, R.drawable.grin, R.drawable.joyful, R.drawable.kiss, R.drawable.laugh,
			R.drawable.obsessed, R.drawable.shocked, R.drawable.shy, R.drawable.sleep, R.drawable.sweat,
			R.drawable.tears_joy, R.drawable.tongue_out, R.drawable.whimper, R.drawable.wire,
			R.drawable.worry };

	/**
	 * A bracket with at least one character and no "]" inside: "[a][b]" gives "[a]" and "[b]",
	 * while "[]" never matches.
	 */
	private static final Pattern CODE_PATTERN = Pattern.compile("\\[[^\\]]+\\]");

	private static FaceConversionUtil instance;

	public List<List<ChatEmoji>> emojiLists = new ArrayList<List<ChatEmoji>>();

	private Map<String, Integer> faceMap = new HashMap<String, Integer>();
	// Sized face drawables by resource id, shared by all spans since this runs in every list bind.
	private Map<Integer, Drawable> drawables = new HashMap<Integer, Drawable>();

	private FaceConversionUtil() {
	}

	/**
	 * Created on first call and then shared.
	 */
	public static FaceConversionUtil getInstace() {
		if (instance == null) {
			instance = new FaceConversionUtil();
		}
		return instance;
	}

	/**
	 * Builds the code table and the pager pages from the built-in emoji list.
	 */
	public void buildEmojiTables(Context context) {
		List<List<ChatEmoji>> pages = new ArrayList<List<ChatEmoji>>();
		// With 23 faces, pages start at 0 and 20; the second holds 3 faces, 17 fillers (id 0,
		// empty code), then the delete key.
		for (int start = 0; start < FACES.length; start += PAGE_SIZE) {
			List<ChatEmoji> page = new ArrayList<ChatEmoji>();
			for (int i = start; i < start + PAGE_SIZE; i++) {
				page.add(i < FACES.length ? new ChatEmoji(FACES[i], CODES[i]) : new ChatEmoji(0, ""));
			}
			page.add(new ChatEmoji(R.drawable.face_del_icon, ""));
			pages.add(page);
		}
		for (int i = 0; i < FACES.length; i++) {
			faceMap.put(CODES[i], FACES[i]);
		}
		// Replaces rather than appends, so a second build yields the same pages; faceMap entries
		// are overwritten.
		emojiLists = pages;
	}

	/**
	 * Returns the text with every known face code shown as its image; unknown codes stay as text.
	 */
	public SpannableString getExpressionString(Context context, String text) {
		SpannableString spannable = new SpannableString(text == null ? "" : text);
		// Builds the table on first use, so no call to buildEmojiTables is needed before
		// converting text.
		if (faceMap.isEmpty()) {
			buildEmojiTables(context);
		}
		// Matches are looked up by exact code; a bracketed word not in CODES stays plain text.
		Matcher matcher = CODE_PATTERN.matcher(spannable);
		while (matcher.find()) {
			Integer id = faceMap.get(matcher.group());
			if (id != null) {
				spannable.setSpan(getSpan(context, id), matcher.start(), matcher.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}

	/**
	 * Returns the code as text shown as the image imgId, for appending to an input field.
	 */
	public SpannableString addFace(Context context, int imgId, String code) {
		SpannableString spannable = new SpannableString(code);
		// The whole code is one span, so it shows as a single image.
		spannable.setSpan(getSpan(context, imgId), 0, code.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	private ImageSpan getSpan(Context context, int id) {
		Drawable drawable = drawables.get(id);
		if (drawable == null) {
			int size = context.getResources().getDimensionPixelSize(R.dimen.k_chat_face_size);
			drawable = context.getResources().getDrawable(id);
			// The drawable is cached and shared by every span, so its bounds are set once here.
			drawable.setBounds(0, 0, size, size);
			drawables.put(id, drawable);
		}
		return new ImageSpan(drawable);
	}
}
