/*
 * Checks the comment screen's face picker. The test opens the face panel and taps faces and the
 * panel's last item, the delete icon. It also presses the separate delete button. After each step
 * it reads back the edit text and its ImageSpans, checking that a face's bracketed code is added
 * and removed as one unit while stray brackets go one character at a time.
 */
package com.alrelio.wemission.message.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.alrelio.wemission.AppTest;
import com.alrelio.wemission.R;
import com.alrelio.wemission.mission.detail.MissionCommentActivity;

public class EmojiTest extends AppTest {

	@Test
	public void facesTypedInAPublishScreenShowAsFacesAndTheDeleteKeyTakesAWholeCode() throws Exception {
		Intent intent = new Intent().putExtra("title", "Comment").putExtra("hint", "Say something").putExtra("maxLength", 140)
				.putExtra("imageNum", 1).putExtra(MissionCommentActivity.MISSION_ID, "m1");
		MissionCommentActivity screen = Robolectric.buildActivity(MissionCommentActivity.class, intent).setup().get();
		press(screen.findViewById(R.id.face));
		// The face panel is shown through the main looper, so it must be drained before the
		// panel's visibility is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.face_choose).getVisibility());

		// Takes the first GridView found in the face pager, the page of faces shown first.
		GridView page = find(screen.findViewById(R.id.vp_contains), GridView.class);
		page.performItemClick(null, 0, 0);
		page.performItemClick(null, 1, 1);
		// Position 0 adds "[angry]" and position 1 adds a second face. The last adapter position
		// is the delete icon, which takes the second face away whole, so only "[angry]" remains.
		page.performItemClick(null, page.getAdapter().getCount() - 1, 0);

		EditText content = (EditText) screen.findViewById(R.id.content_edit);
		assertEquals("[angry]", content.getText().toString());
		ImageSpan[] spans = content.getText().getSpans(0, content.length(), ImageSpan.class);
		assertEquals(1, spans.length);
		// 7 is the length of "[angry]", so the single span covers the whole code and nothing else.
		assertEquals(7, ((Spanned) content.getText()).getSpanEnd(spans[0]));

		// With the cursor just after a face inside the text, the face goes whole.
		content.append("ab");
		// Offset 7 falls between the face and the appended "ab", so the delete icon removes the
		// seven characters before the cursor and leaves "ab".
		content.setSelection(7);
		page.performItemClick(null, page.getAdapter().getCount() - 1, 0);
		assertEquals("ab", content.getText().toString());

		// A typed "]" with no "[" before it goes alone, by the delete key and by the delete icon.
		content.setText("ab]]");
		content.setSelection(4);
		// The cursor is at the end, offset 4. The button cuts the text from 4 to 3 characters, and
		// the icon then cuts it from 3 to 2.
		press(screen.findViewById(R.id.delete));
		assertEquals("ab]", content.getText().toString());
		page.performItemClick(null, page.getAdapter().getCount() - 1, 0);
		assertEquals("ab", content.getText().toString());
	}
}
