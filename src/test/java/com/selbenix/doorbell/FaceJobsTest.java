/*
 * Tests adding, editing, naming and deleting face pictures for a ring through FaceListAct and
 * FaceDetailAct. Before each test the nested Media provider is registered under the media store
 * authority. That way camera and gallery paths resolve to one content Uri, and its data column is
 * the last path passed to call or set by the test. A picture is chosen from the popup menu and
 * handed back as a camera or gallery result. It then goes through a crop intent whose result is a
 * 150-pixel bitmap, after which the list starts FaceDetailAct. There the name dialog and the save
 * button are checked against toasts and against the face list read back from the cloud.
 */
package com.selbenix.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import com.google.gson.Gson;
import com.selbenix.doorbell.act.FaceDetailAct;
import com.selbenix.doorbell.act.FaceListAct;
import com.selbenix.pocketdisk.model.FaceList;
import com.selbenix.pocketdisk.model.FaceResult;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class FaceJobsTest extends DeviceTestBase {

	/** The phone's media store (host side): it keeps one picture, the file it last scanned. */
	public static class Media extends ContentProvider {
		/**
		 * Every call answers with this one Uri, and every query on any Uri returns the stored
		 * file.
		 */
		static final Uri PICTURE = Uri.parse("content://media/external/images/media/1");
		/**
		 * Static and shared across instances: call writes it, and a test may set it directly
		 * before a gallery pick.
		 */
		static String file;
		public boolean onCreate() { return true; }
		/**
		 * Any method name is handled the same way: arg is kept as the file, and PICTURE is
		 * returned under EXTRA_STREAM.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			file = arg;
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, PICTURE);
			return b;
		}
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// The projection must have exactly one column, because MatrixCursor rejects a row
			// whose length differs from its column count.
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(new Object[] { file });
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void mediaStore() {
		// Registered before each test, so content resolver requests to the media authority reach
		// Media.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	static final int COLOR = 0xff336699;

	static Bitmap picture(int size) {
		Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(COLOR);
		return bmp;
	}

	/** The user taps an entry of the picture menu; answers what the screen started for a result. */
	static ShadowActivity.IntentForResult choose(Activity act, int id) {
		// The latest popup window is taken to be the picture menu; the entry is found by id in its
		// content view, and the next activity started for a result is returned.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		return shadowOf(act).getNextStartedActivityForResult();
	}

	/** The crop screen (another app) hands back the cropped face. */
	static ShadowActivity.IntentForResult cropped(Activity act, Uri expected) {
		ShadowActivity.IntentForResult crop = shadowOf(act).getNextStartedActivityForResult();
		// The crop request must carry the CROP action and the file Uri of the picture that was
		// chosen.
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(expected, crop.intent.getData());
		// A 150-pixel square comes back under the data extra, whatever picture went in.
		shadowOf(act).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture(150)));
		return crop;
	}

	static void name(FaceDetailAct act, String name) {
		act.findViewById(R.id.name_btn).performClick();
		// Opens the name dialog, then types the name and confirms through answer.
		answer(name);
	}

	@Test
	public void addFaceFromCameraSaveOpenAndDelete() throws Exception {
		storedUser("pw");
		ring("front", 50);
		// The ring is passed under the ring extra, the key FaceListAct reads.
		ActivityController<FaceListAct> c = Robolectric.buildActivity(FaceListAct.class, new Intent().putExtra("ring", ring())).setup();
		FaceListAct list = c.get();
		final ListView lv = list(list);
		list.findViewById(R.id.ll_add_face).performClick();
		// PICTURE as the camera output shows that the app obtained it through Media.call, which
		// also stored the path in Media.file; a 600-pixel JPEG is written there as the camera's
		// photo.
		ShadowActivity.IntentForResult camera = choose(list, R.id.btn_snap);
		assertEquals(Media.PICTURE, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		FileOutputStream out = new FileOutputStream(Media.file);
		picture(600).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The camera returns no data intent, so the app has to read the picture it asked to be
		// written.
		shadowOf(list).receiveResult(camera.intent, Activity.RESULT_OK, null);
		cropped(list, Uri.fromFile(new File(Media.file)));
		// Once the crop result is in, the list starts FaceDetailAct for the new face.
		final FaceDetailAct add = Robolectric.buildActivity(FaceDetailAct.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// Delete stays hidden while a face is being added and appears once it has been saved.
		assertEquals(View.GONE, add.findViewById(R.id.btn_delete).getVisibility());
		name(add, "汤姆");
		add.findViewById(R.id.btn_save).performClick();
		waitUntil(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("汤姆", text(add, R.id.tvt_img_name));
		assertEquals(View.VISIBLE, add.findViewById(R.id.btn_delete).getVisibility());
		// The list is paused and resumed before the saved face is expected in it.
		c.pause().resume();
		waitUntil(() -> lv.getAdapter().getCount() == 1);
		row(lv, 0).performClick();
		final FaceDetailAct open = Robolectric.buildActivity(FaceDetailAct.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals("汤姆", text(open, R.id.tvt_img_name));
		final ImageView img = (ImageView) open.findViewById(R.id.img_photo);
		// The wait ends only when the image is set and is no longer the loading drawable.
		waitUntil(() -> img.getDrawable() != null && shadowOf(img.getDrawable()).getCreatedFromResId() != R.drawable.loading);
		img.performClick();
		// The gallery result is PICTURE, and because Media.file still holds the camera path, the
		// crop is expected on that same file.
		ShadowActivity.IntentForResult gallery = choose(open, R.id.btn_select_from_dcim);
		shadowOf(open).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Media.PICTURE));
		cropped(open, Uri.fromFile(new File(Media.file)));
		open.findViewById(R.id.btn_save).performClick();
		// Counting toasts tells this second save apart from the first, since both show the same
		// text.
		waitUntil(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals("汤姆", text(open, R.id.tvt_img_name));
		open.findViewById(R.id.btn_delete).performClick();
		answer(null);
		waitUntil(() -> open.isFinishing());
		// The deleted face is gone after the next pause and resume.
		c.pause().resume();
		waitUntil(() -> lv.getAdapter().getCount() == 0);
	}

	@Test
	public void enableSwitchGalleryPictureAndNameRules() throws Exception {
		storedUser("pw");
		ring("front", 50);
		FaceListAct list = Robolectric.buildActivity(FaceListAct.class, new Intent().putExtra("ring", ring())).setup().get();
		Switch on = (Switch) list.findViewById(R.id.switch_face);
		// Face recognition starts off for a fresh ring, and one tap must set faceEnable to 1 in
		// the cloud.
		assertFalse(on.isChecked());
		on.performClick();
		waitUntil(() -> ring().faceEnable == 1);
		File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.jpg");
		FileOutputStream out = new FileOutputStream(pic);
		picture(300).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Setting Media.file directly makes the gallery Uri resolve to this cache file through
		// query.
		Media.file = pic.getPath();
		list.findViewById(R.id.ll_add_face).performClick();
		ShadowActivity.IntentForResult gallery = choose(list, R.id.btn_select_from_dcim);
		// The gallery entry asks with ACTION_GET_CONTENT rather than a camera capture.
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		shadowOf(list).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Media.PICTURE));
		cropped(list, Uri.fromFile(pic));
		FaceDetailAct add = Robolectric.buildActivity(FaceDetailAct.class, shadowOf(list).getNextStartedActivity()).setup().get();
		add.findViewById(R.id.btn_save).performClick();
		// Saving before any name has been given is refused.
		assertEquals("请输入名称", ShadowToast.getTextOfLatestToast());
		name(add, " ");
		assertEquals("请输入名称", ShadowToast.getTextOfLatestToast());
		// A six-character name is refused with a different toast.
		name(add, "六个字的名字");
		assertEquals("请输入5个字以内的名称", ShadowToast.getTextOfLatestToast());
		assertEquals("未命名", text(add, R.id.tvt_img_name));
		// Three refusals give three toasts, and none of them replaced the default name on screen.
		assertEquals(3, ShadowToast.shownToastCount());
		// the cloud keeps the name as typed, a space or '&' in it too
		for (String name : new String[] { "Li Na", "A&B" }) {
			// The count is taken first because every successful save shows the same text.
			int toasts = ShadowToast.shownToastCount();
			name(add, name);
			add.findViewById(R.id.btn_save).performClick();
			waitUntil(() -> ShadowToast.shownToastCount() > toasts);
			assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
			app().getFaceList();
			assertEquals(name, new Gson().fromJson(((FaceResult) ok()).mJsonStr, FaceList.class).getFaces().get(0).getImgName());
		}
	}
}
