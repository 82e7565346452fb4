package cn.dradaria.redmagickyi.user.util;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Camera, album and crop steps of the avatar flow. Photo files live in the cache directory and
 * are handed out as content URIs of the app's FileProvider. Request codes: camera 1, album 2,
 * crop 3 (AccountUserCenterActivity.onActivityResult).
 */
public class PhotoUtils {
    private static final int PHOTO_PICK = 1;
    private static final int PHOTO_PICK_FROM_ALBUM = 2;
    private static final int PHOTO_CLIP = 3;

    public static boolean hasCameraPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCropPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** Opens the camera to write a new photo into dirName/name.jpg; returns that photo's URI. */
    public static Uri createImageUri(Activity activity, String name, String dirName) {
        Uri uri = toUri(activity, newFile(activity, name, dirName));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, PHOTO_PICK);
        return uri;
    }

    public static void pickImage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, PHOTO_PICK_FROM_ALBUM);
    }

    /** Crops source to a square into dirName/name.jpg; returns the cropped photo's URI. */
    public static Uri createCropUri(Activity activity, Uri source, String name, String dirName) {
        Uri output = toUri(activity, newFile(activity, name, dirName));
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // the grant flags reach EXTRA_OUTPUT only through the clip data (the camera's is added by the platform)
        intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, output));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, PHOTO_CLIP);
        return output;
    }

    /** Copies a remote photo (e.g. from Google Photos) into the cache; null if it cannot be read. */
    public static Uri resolveUri(Context context, Uri uri) {
        File file = newFile(context, System.currentTimeMillis() + "_resolved", "resolveDir");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            file.delete();
            return null;
        }
        return toUri(context, file);
    }

    /** Deletes the file behind one of this class's URIs, if it is still there. */
    public static void deleteTempUri(Context context, Uri uri) {
        // content://<package>.FileProvider/cache/<dir>/<name>.jpg (res/xml/upgrade_file_paths.xml)
        List<String> segments = uri == null ? null : uri.getPathSegments();
        if (segments != null && segments.size() > 1) {
            new File(context.getCacheDir(), TextUtils.join("/", segments.subList(1, segments.size()))).delete();
        }
    }

    private static File newFile(Context context, String name, String dirName) {
        File dir = new File(context.getCacheDir(), dirName);
        dir.mkdirs();
        return new File(dir, name + ".jpg");
    }

    private static Uri toUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", file);
    }
}
