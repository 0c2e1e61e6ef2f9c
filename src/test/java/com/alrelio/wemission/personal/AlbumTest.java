/*
 * Tests the signed-in user's photo album as reached from the "me" tab of MainActivity. It covers
 * adding a photo through the picker and the upload screen, paging through AlbumGalleryActivity and
 * the grid gallery, deleting photos, and saving one to external storage. `pictures` waits for the
 * tab's photo grid to reach a given cell count. `openPhoto` builds on it to tap a cell and build
 * the gallery from the intent started. The counts passed in include the "add" cell, so one photo
 * gives two cells and three give four. `controller.pause().resume()` stands for returning to the
 * tab, after which the grid reloads from the backend.
 */
package com.alrelio.wemission.personal;

import static com.alrelio.wemission.personal.DynamicTest.picture;
import static com.alrelio.wemission.personal.ProfileTest.meTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView.OnScrollListener;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrelio.wemission.AppTest;
import com.alrelio.wemission.R;
import com.alrelio.wemission.common.SnowMediaUtil;
import com.alrelio.wemission.common.SnowUser;
import com.alrelio.wemission.dynamic.DynamicUploadImageActivity;
import com.alrelio.wemission.main.MainActivity;
import com.alrelio.wemission.view.AlbumGalleryActivity;
import com.alrelio.wemission.view.SnowGalleryActivity;
import com.alrelio.wemission.view.SnowGridGalleryActivity;
import com.selrolix.view.LoadMoreView;

import standin.Backend;
import standin.User;

public class AlbumTest extends AppTest {

	/** The photo grid of the "me" tab once the server's detail is shown. */
	private static GridView pictures(final MainActivity main, final int cells) throws Exception {
		final GridView grid = (GridView) main.findViewById(R.id.pictures);
		// Reaching the expected count is how the caller knows the server's detail has been bound.
		waitFor(() -> grid.getAdapter().getCount() == cells);
		return grid;
	}

	/** Taps a photo of the "me" tab and opens the album there. */
	private static AlbumGalleryActivity openPhoto(MainActivity main, int cells, int position) throws Exception {
		GridView grid = pictures(main, cells);
		// The click goes to the cell's image view, not the whole cell.
		grid.getAdapter().getView(position, null, grid).findViewById(R.id.image).performClick();
		return Robolectric.buildActivity(AlbumGalleryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void aPhotoIsAddedToMyAlbum() throws Exception {
		signedIn("Ann", 2, 1);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = meTab(controller);
		// With no photos the grid holds only the "add" cell.
		GridView grid = pictures(main, 1);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.add).performClick();
		choose(main.getString(R.string.gallery));
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		// The picker's reply carries one file path in the "all_path" array, as a real picker would
		// return it.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("all_path", new String[] { picture("lake") }));

		// After a pick, the tab starts the upload screen directly rather than for a result.
		Intent upload = shadowOf(main).getNextStartedActivity();
		final DynamicUploadImageActivity screen = Robolectric.buildActivity(DynamicUploadImageActivity.class, upload).setup().get();
		((TextView) screen.findViewById(R.id.content_edit)).setText("The lake at dawn");
		screen.getBaseBar().findViewById(R.id.right_view).performClick();
		waitFor(() -> screen.isFinishing());
		// The upload screen reports 200 as its result code once it has sent.
		assertEquals(200, shadowOf(screen).getResultCode());

		// back on the tab: the photo and the "add" cell
		controller.pause().resume();
		pictures(main, 2);
		assertEquals(1, SnowUser.getInstance().getImageCount());
		assertEquals("The lake at dawn", text(main, R.id.personal_dynamic_content));
	}

	@Test
	public void myAlbumIsBrowsedFullScreenAndAsAGrid() throws Exception {
		User me = signedIn("Ann", 2, 1);
		// 41 photos is more than the 40 the first page holds, which forces the next-page requests
		// tested below.
		for (int i = 0; i < 41; i++) {
			backend.dynamics.addPhoto(me, Backend.newID(), "photo " + i);
		}
		final AlbumGalleryActivity album = openPhoto(meTab(Robolectric.buildActivity(MainActivity.class).setup()), 8, 0);
		assertEquals("1 / 41", text(album, R.id.progress));
		// Position 0 shows the newest photo, "photo 40", so the album runs newest first.
		assertEquals("photo 40", text(album, R.id.content_text));

		// the detail held the first 40; the last of them asks for the next page
		ViewPager pager = (ViewPager) album.findViewById(R.id.viewer);
		// Index 39 is the last of the first 40 pages, which is what triggers the request for the
		// remaining photo.
		pager.setCurrentItem(39);
		waitFor(() -> pager.getAdapter().getCount() == 41);
		pager.setCurrentItem(40);
		assertEquals("41 / 41", text(album, R.id.progress));
		// The last page, 41 of 41, is the oldest photo.
		assertEquals("photo 0", text(album, R.id.content_text));

		album.findViewById(R.id.to_list).performClick();
		final SnowGridGalleryActivity grid = Robolectric.buildActivity(SnowGridGalleryActivity.class, shadowOf(album).getNextStartedActivity()).setup().get();
		assertEquals(String.format(grid.getString(R.string.grid_gallery_title), 41), text(grid, R.id.title));
		// 40 a page, four a row
		final ListView rows = (ListView) grid.findViewById(R.id.grid_view);
		// 40 photos at four a row make 10 rows, with the footer excluded.
		waitFor(() -> rows.getAdapter().getCount() - rows.getFooterViewsCount() == 10);

		// stopping at the bottom twice asks once for the next page, the last: the footer says so
		rows.setSelection(rows.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The scroll state is reported idle twice on purpose, to check that the second report asks
		// for nothing more.
		shadowOf(rows).getOnScrollListener().onScrollStateChanged(rows, OnScrollListener.SCROLL_STATE_IDLE);
		shadowOf(rows).getOnScrollListener().onScrollStateChanged(rows, OnScrollListener.SCROLL_STATE_IDLE);
		final LoadMoreView footer = (LoadMoreView) rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows);
		waitFor(() -> footer.isNoMoreData());
		// Gives any second page request time to arrive before the rows are counted.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// 41 photos at four a row need 11 rows, the last holding a single photo; a duplicate page
		// would have added more.
		assertEquals(11, rows.getAdapter().getCount() - rows.getFooterViewsCount());
		assertNull(rows.getAdapter().getView(10, null, rows).findViewById(R.id.image1).getTag());
	}

	@Test
	public void aPhotoIsDeletedFromMyAlbum() throws Exception {
		User me = signedIn("Ann", 2, 1);
		// Added oldest first, so the gallery opens on "new" as 1 of 3.
		backend.dynamics.addPhoto(me, Backend.newID(), "old");
		backend.dynamics.addPhoto(me, Backend.newID(), "mid");
		backend.dynamics.addPhoto(me, Backend.newID(), "new");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = meTab(controller);
		final AlbumGalleryActivity album = openPhoto(main, 4, 0);
		assertEquals("1 / 3", text(album, R.id.progress));

		album.findViewById(R.id.delete).performClick();
		choose(album.getString(R.string.delete));
		// Deleting the first page shifts "mid" into its place and the count drops to 2.
		waitFor(() -> "1 / 2".equals(text(album, R.id.progress)));
		assertEquals("mid", text(album, R.id.content_text));

		// deleting the last page shows the one before it
		((ViewPager) album.findViewById(R.id.viewer)).setCurrentItem(1);
		album.findViewById(R.id.delete).performClick();
		choose(album.getString(R.string.delete));
		waitFor(() -> "1 / 1".equals(text(album, R.id.progress)));
		assertEquals("mid", text(album, R.id.content_text));
		assertFalse(album.isFinishing());

		controller.pause().resume();
		// After returning to the tab, the user's image count drops to the one photo left, and the
		// grid shows that photo plus the "add" cell.
		waitFor(() -> SnowUser.getInstance().getImageCount() == 1);
		pictures(main, 2);
	}

	@Test
	public void aGalleryWithoutPhotosClosesAtOnce() throws Exception {
		signedIn("Ann", 2, 1);
		// Both galleries, opened with an empty intent, finish straight away.
		assertTrue(Robolectric.buildActivity(AlbumGalleryActivity.class, new Intent()).setup().get().isFinishing());
		assertTrue(Robolectric.buildActivity(SnowGalleryActivity.class, new Intent()).setup().get().isFinishing());
	}

	@Test
	public void aPhotoIsSavedToTheGallery() throws Exception {
		// Mounted external storage lets the save write under DCIM.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		User me = signedIn("Ann", 2, 1);
		String image = Backend.newID();
		// The backend holds real JPEG bytes under the new id, so the page has a full picture to
		// download.
		backend.images.put(image, Files.readAllBytes(jpeg(File.createTempFile("photo", ".jpg")).toPath()));
		backend.dynamics.addPhoto(me, image, "");
		final AlbumGalleryActivity album = openPhoto(meTab(Robolectric.buildActivity(MainActivity.class).setup()), 2, 0);
		// the page keeps the full picture it downloads
		waitFor(() -> SnowMediaUtil.getSourceImagePath(image).exists());

		album.findViewById(R.id.share).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		String saved = ShadowToast.getTextOfLatestToast().toString();
		// Only the fixed text of the success string is checked, not the part that fills the
		// placeholder; the directory listing below confirms the file exists.
		assertTrue(saved, saved.startsWith(album.getString(R.string.save_icon_success).replace("%s", "")));
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/weMission");
		assertEquals(1, dir.list().length);
	}
}
