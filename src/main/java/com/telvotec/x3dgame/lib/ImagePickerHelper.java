package com.telvotec.x3dgame.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.telvotec.x3dgame.X3DGameActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes photos with the camera and picks pictures from the album. The result is stored as a file
 * of the app and its path goes to the game as GameMain.ImagePickerHelper_OnPickFinish (an empty
 * path when nothing was taken or picked).
 */
public class ImagePickerHelper {
    private static final String TAG = ImagePickerHelper.class.getName();

    private static Activity sActivity;
    /** Where the camera writes the photo: a MediaStore entry the app can read back. */
    private static Uri sCameraOutput;

    public static void init(Activity activity) {
        sActivity = activity;
    }

    private static Intent cameraIntent() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        sCameraOutput = sActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, sCameraOutput);
        return intent;
    }

    public static void openCamera() {
        if (new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(sActivity.getPackageManager()) == null) {
            Log.e(TAG, "openCamera: no camera app");
            return;
        }
        sActivity.startActivityForResult(cameraIntent(), X3DGameActivity.INTENT_TAKE_PICTURE);
    }

    /**
     * From API 30 package visibility hides the camera apps from resolveActivity, so the intent is
     * started directly.
     */
    public static void openCamera30() {
        try {
            sActivity.startActivityForResult(cameraIntent(), X3DGameActivity.INTENT_TAKE_PICTURE);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "openCamera30: no camera app");
            onPickFinish(X3DGameActivity.INTENT_TAKE_PICTURE, Activity.RESULT_CANCELED, null);
        }
    }

    public static void openPhotoLibrary() {
        sActivity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), X3DGameActivity.INTENT_GET_PHOTO);
    }

    public static void openPhotoLibrary33() {
        sActivity.startActivityForResult(new Intent(MediaStore.ACTION_PICK_IMAGES), X3DGameActivity.INTENT_GET_PHOTO);
    }

    public static void onPickFinish(int requestCode, int resultCode, Intent data) {
        Uri source = null;
        if (resultCode == Activity.RESULT_OK) {
            source = requestCode == X3DGameActivity.INTENT_TAKE_PICTURE ? sCameraOutput : (data == null ? null : data.getData());
        } else if (requestCode == X3DGameActivity.INTENT_TAKE_PICTURE && sCameraOutput != null) {
            // the camera took nothing: its empty gallery entry goes
            sActivity.getContentResolver().delete(sCameraOutput, null, null);
        }
        String path = "";
        if (source != null) {
            File file = new File(sActivity.getFilesDir(), "pick_" + System.currentTimeMillis() + ".jpg");
            try (InputStream in = sActivity.getContentResolver().openInputStream(source);
                 OutputStream out = new FileOutputStream(file)) {
                out.write(Unity3DHelper.readAll(in));
                path = file.getAbsolutePath();
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "onPickFinish: " + e);
            }
        }
        UnityPlayer.UnitySendMessage("GameMain", "ImagePickerHelper_OnPickFinish", path);
    }

    /**
     * Writes a JPEG no larger than maxWidth x maxHeight, keeping the aspect ratio; answers false
     * when the file is missing or can't be read or written.
     */
    public static boolean resizeJpegImage(String filePath, String outputFilePath, int maxWidth, int maxHeight, int quality) {
        Bitmap source = BitmapFactory.decodeFile(filePath);
        if (source == null) {
            return false;
        }
        float scale = Math.min(1f, Math.min((float) maxWidth / source.getWidth(), (float) maxHeight / source.getHeight()));
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap resized = Bitmap.createScaledBitmap(source, width, height, true);
        try (OutputStream out = new FileOutputStream(outputFilePath)) {
            return resized.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            return false;
        }
    }
}
