/*
 * Drives the avatar photo helpers on a Robolectric activity: taking a picture, cropping it,
 * copying a file Uri into the cache, deleting temporary files and picking from the album. Each
 * step that opens another app is checked through the activity's next started-for-result intent, by
 * its action and request code (1 for the camera, 3 for the crop, 2 for the album). Setup and
 * teardown both reset FileProvider through reflection, so the provider Uris match this activity's
 * cache folder.
 */
package cn.dradaria.redmagickyi.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import cn.dradaria.redmagickyi.user.util.PhotoUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The avatar's camera and crop steps hand out files of the app's FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class UserAvatarPhotoTest {

    @Before
    @After
    public void forgetProviderRoots() throws Exception {
        // FileProvider keeps each authority's folders in a static cache; later tests have other folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, hence setAccessible; clearing the map makes FileProvider build its
        // roots again from the current context.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void cameraAndCropWriteProviderFilesThatCanBeReadAndRemoved() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // The returned content Uri is the same one handed to the camera as EXTRA_OUTPUT, and it
        // maps to the file opened below.
        Uri photo = PhotoUtils.createImageUri(activity, "shot", "redmagicDir");
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(1, camera.requestCode);
        assertEquals(photo, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals("content", photo.getScheme());
        File shot = new File(activity.getCacheDir(), "redmagicDir/shot.jpg");
        // The test writes three bytes into that file itself so the later copy and delete have a
        // file of known length.
        Files.write(shot.toPath(), new byte[]{1, 2, 3});

        // The cropper gets the photo Uri as its data and a second provider Uri as its output.
        Uri crop = PhotoUtils.createCropUri(activity, photo, "cut", "cropDir");
        ShadowActivity.IntentForResult cropper = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", cropper.intent.getAction());
        assertEquals(3, cropper.requestCode);
        assertEquals(photo, cropper.intent.getData());
        assertEquals(crop, cropper.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // resolveUri copies a file Uri into cache/resolveDir under the returned Uri's last path
        // segment; a length of 3 shows that the bytes were copied.
        Uri copy = PhotoUtils.resolveUri(activity, Uri.fromFile(shot));
        File copied = new File(activity.getCacheDir(), "resolveDir/" + copy.getLastPathSegment());
        assertEquals(3, copied.length());
        // deleteTempUri removes the file behind the copied Uri as well as the one behind the
        // provider Uri.
        PhotoUtils.deleteTempUri(activity, copy);
        PhotoUtils.deleteTempUri(activity, photo);
        assertFalse(copied.exists());
        assertFalse(shot.exists());
        // A file Uri pointing at a missing file resolves to null.
        assertNull(PhotoUtils.resolveUri(activity, Uri.fromFile(new File(activity.getCacheDir(), "missing.jpg"))));

        PhotoUtils.pickImage(activity);
        ShadowActivity.IntentForResult album = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        assertEquals(2, album.requestCode);
    }
}
