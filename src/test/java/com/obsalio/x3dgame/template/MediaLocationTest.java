/*
 * Exercises the activity's media and location entry points under Robolectric, with a fresh
 * activity from startGame for each test. A permission request is first observed through the
 * activity shadow, then granted on the application shadow before the call is repeated. Activity
 * results are fed back with receiveResult, and a picker outcome reaches the game as an engine
 * message whose text after PICKED is a file path. The recorder and player tests read or replace
 * SoundRecorderHelper's private static fields by reflection, through field.
 */
package com.obsalio.x3dgame.template;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.provider.MediaStore.ACTION_IMAGE_CAPTURE;
import static android.provider.MediaStore.ACTION_PICK_IMAGES;
import static android.provider.MediaStore.EXTRA_OUTPUT;
import static com.obsalio.x3dgame.template.GameTestSupport.awaitMessage;
import static com.obsalio.x3dgame.template.GameTestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.telvotec.x3dgame.lib.SoundRecorderHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Camera, album, JPEG resizing, recording, location, saving to the gallery. */
@RunWith(RobolectricTestRunner.class)
public class MediaLocationTest {
    /**
     * Used only as file content compared byte for byte, never decoded as an image.
     */
    private static final byte[] PICTURE = {(byte) 0xFF, (byte) 0xD8, 7, (byte) 0xFF, (byte) 0xD9};
    /**
     * The trailing space separates the message name from its argument, so the path is everything
     * after the prefix; an empty path leaves exactly the prefix.
     */
    private static final String PICKED = "GameMain.ImagePickerHelper_OnPickFinish ";
    private MainActivity activity;

    @Before
    public void startGame() {
        activity = GameTestSupport.start().get();
    }

    private void grant(String permission) {
        shadowOf(activity.getApplication()).grantPermissions(permission);
    }

    private String[] requested() {
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    }

    private IntentForResult started(String action, int requestCode) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Action and request code are compared as one joined string, so a failure shows both;
        // getNextStartedActivityForResult also removes the entry from the shadow's queue.
        assertEquals(action + requestCode, started.intent.getAction() + started.requestCode);
        return started;
    }

    /** The picker answers, its picture at uri; returns the path the game is given. */
    private String answer(IntentForResult started, int result, Intent data, Uri uri, byte[] bytes) throws Exception {
        // The stream is registered before the result is delivered, so the bytes are there when the
        // activity reads the URI while it handles the result.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        shadowOf(activity).receiveResult(started.intent, result, data);
        // For a message ending in " /files/x.jpg" this returns "/files/x.jpg".
        return awaitMessage(PICKED).substring(PICKED.length());
    }

    @Test
    public void takePhotoAsksForTheCameraThenGivesTheShotOrNothingWhenCancelled() throws Exception {
        activity.takePhoto("takePhoto");
        // Without the camera permission the only started activity is the system permission request
        // with code 100; no camera intent follows.
        assertArrayEquals(new String[]{CAMERA}, requested());
        started("android.content.pm.action.REQUEST_PERMISSIONS", 100);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        grant(CAMERA);
        // The cancelled round runs first: it must give an empty path and delete the output entry,
        // while the accepted round gives a byte-exact copy and keeps the entry.
        for (boolean cancel : new boolean[]{true, false}) {
            activity.takePhoto("takePhoto");
            IntentForResult camera = started(ACTION_IMAGE_CAPTURE, 1001);
            Uri output = camera.intent.getParcelableExtra(EXTRA_OUTPUT, Uri.class);
            // a cancelled camera leaves the app's media entry empty
            String path = answer(camera, cancel ? RESULT_CANCELED : RESULT_OK, null, output, cancel ? new byte[0] : PICTURE);
            // A cancel is sent with empty content at the output URI.
            if (cancel) {
                assertEquals("", path);
            } else {
                assertArrayEquals(PICTURE, Files.readAllBytes(new File(path).toPath()));
            }
            assertEquals(cancel, shadowOf(activity.getContentResolver()).getDeletedUris().contains(output));
        }

        ShadowLog.clear();
        shadowOf(activity.getApplication()).checkActivities(true); // no camera app: answered as a cancel
        activity.takePhoto("takePhoto");
        // A message equal to PICKED alone means the game received an empty path.
        assertEquals(PICKED, awaitMessage(PICKED));
        // The deleted count rising from 1 to 2 shows this path also removes the media entry it
        // created.
        assertEquals(2, shadowOf(activity.getContentResolver()).getDeletedUris().size());
    }

    @Test
    public void albumGivesThePickedPictureToTheGame() throws Exception {
        activity.takePhoto("openPhotoAlbum");
        // answer registers PICTURE under this same URI, so the activity can read the picked
        // content.
        Uri picked = Uri.parse("content://media/picker/0/7");
        String path = answer(started(ACTION_PICK_IMAGES, 1002), RESULT_OK, new Intent().setData(picked), picked, PICTURE);
        assertArrayEquals(PICTURE, Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * Writes an all-black RGB JPEG of the given size with desktop ImageIO; a later call with the
     * same name overwrites the file.
     */
    private File jpeg(String name, int width, int height) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private static List<Integer> bounds(byte[] jpeg) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds the decoder fills only outWidth and outHeight and builds no
        // bitmap, so the list is width then height.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        return Arrays.asList(options.outWidth, options.outHeight);
    }

    @Test
    public void resizeJpegImageFitsTheBoxKeepingTheAspectRatio() throws Exception {
        String out = activity.getCacheDir() + "/small.jpg";
        // A 400x200 source in a 100x100 box is limited by its width: the scale is 100/400 = 0.25,
        // which gives 100x50. The last argument, 80, is not checked here.
        assertTrue(activity.resizeJpegImage(jpeg("big.jpg", 400, 200).getPath(), out, 100, 100, 80));
        assertEquals(Arrays.asList(100, 50), bounds(Files.readAllBytes(Paths.get(out))));
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device: no picture from no file
        // A missing source makes resizeJpegImage return false.
        assertFalse(activity.resizeJpegImage(out + ".none", out, 100, 100, 80));
    }

    /**
     * get(null) and set(null, ...) work because the fields read here are static.
     */
    private static Field field(String name) throws Exception {
        Field field = SoundRecorderHelper.class.getDeclaredField(name); // the helper's state, as in a process
        field.setAccessible(true);
        return field;
    }

    @Test
    public void startRecordAsksForTheMicThenRecordsAndStopRecordReportsTheFile() throws Exception {
        File folder = new File(activity.getFilesDir(), "voice");
        // Without RECORD_AUDIO, startRecord only requests the permission and creates no record
        // folder.
        activity.startRecord(folder.getPath());
        assertArrayEquals(new String[]{RECORD_AUDIO}, requested());
        assertFalse(new File(folder, "record").exists());

        grant(RECORD_AUDIO);
        activity.startRecord(folder.getPath());
        idle();
        // The recorder is taken from the helper's static field so its shadow can report state,
        // source and output path.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field("mRecorder").get(null));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        File output = new File(recorder.getOutputPath());
        // Output goes to record/local below the folder passed in, named record_android_ then
        // digits then .amr.
        assertEquals(new File(folder, "record/local"), output.getParentFile());
        assertTrue(output.getName(), output.getName().matches("record_android_\\d+\\.amr"));
        Thread.sleep(1200); // the helper counts seconds on the real clock
        activity.stopRecord();
        String finished = awaitMessage("GameMain.SoundRecorderHelper_OnRecordFinish ");
        // The finish message ends with the file name, @ and a number; after the 1.2 s sleep a
        // value from 1 to 3 is accepted, and \Q...\E makes the dot in the name match literally.
        assertTrue(finished, finished.matches(".* \\Q" + output.getName() + "\\E@[1-3]"));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

        // The helper's recorder is replaced by one whose stop throws; stopRecord must still
        // release it and send a second finish message.
        MediaRecorder early = new MediaRecorder() {
            @Override
            public void stop() { // as a device does when stop comes right after start
                throw new RuntimeException("stop failed");
            }
        };
        field("mRecorder").set(null, early);
        activity.stopRecord();
        idle();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(early).getState());
        assertEquals(2, GameTestSupport.unityMessages().stream().filter(m -> m.startsWith("GameMain.SoundRecorderHelper_OnRecordFinish ")).count());
    }

    @Test
    public void playRecordPlaysTheRecordingAndEndRecordStopsIt() throws Exception {
        field("mPlayer").set(null, null); // as in a new process: nothing played yet
        // endRecord with no player must not throw.
        activity.endRecord();

        String folder = activity.getFilesDir() + "/voice";
        // A 2000 ms clip with no preparation delay is registered for this data source so the
        // shadow player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(folder + "/r.amr"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer as it is created, in creation order, so each one can be
        // checked later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        activity.playRecord("r.amr", folder);
        idle();
        assertTrue(players.get(0).isPlaying());
        activity.endRecord();
        idle();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(players.get(0)).getState());
        // Each new play releases the previous player, through the activity or the static helper
        // alike: players 0 and 1 end in END and only player 2 is playing.
        activity.playRecord("r.amr", folder);
        SoundRecorderHelper.playRecordCompatActivity("r.amr", folder);
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        assertTrue(players.get(2).isPlaying());
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current elapsed realtime, as a fresh fix would be.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void locationAsksForPermissionThenFollowsUntilStopped() {
        activity.startUpdatingLocation();
        // target 34: a fine location request without coarse is ignored by the system
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, requested());

        grant(ACCESS_COARSE_LOCATION); // the player allows approximate location only
        ShadowLocationManager network = shadowOf(activity.getSystemService(LocationManager.class));
        network.setProviderEnabled(GPS_PROVIDER, false); // a fix from the network alone
        network.setProviderEnabled(NETWORK_PROVIDER, true);
        // Clearing the flag first means the true value read after startUpdatingLocation was set by
        // that call; the first fix clears it again.
        activity.setPendingUpdate(false);
        activity.startUpdatingLocation();
        assertTrue(activity.isPendingUpdate());
        network.simulateLocation(at(31.23, 121.47));
        idle();
        assertFalse(activity.isPendingUpdate());
        assertEquals(31.23, activity.getLatitude(), 1e-9);
        assertEquals(121.47, activity.getLongitude(), 1e-9);

        activity.stopUpdatingLocation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the 1 s interval
        network.simulateLocation(at(39.9, 116.4));
        idle();
        // The coordinates stay at the first fix, which shows updates stopped after
        // stopUpdatingLocation.
        assertEquals(31.23, activity.getLatitude(), 1e-9);
    }

    @Test
    public void calcGPSDistanceGivesGreatCircleMetres() {
        // On a sphere of radius 6371 km one degree along a meridian is about 111195 m; at 60
        // degrees north a degree of longitude is cos 60 = 0.5 of that, about 55597 m. The 50 m
        // tolerance allows for the float inputs.
        assertEquals(111195, activity.calcGPSDistance(30f, 120f, 31f, 120f), 50);
        assertEquals(55597, activity.calcGPSDistance(60f, 10f, 60f, 11f), 50);
    }

    @Test
    public void updatePhotoAndSavePhotoPutThePictureInTheGallery() throws Exception {
        // no media provider under Robolectric: gallery entry i takes the bytes a device would store
        ShadowContentResolver media = shadowOf(activity.getContentResolver());
        // The shadow increments its counter before each insert, so starting from 0 the first
        // insert gets id 1 and the second id 2, matching entry.
        media.setNextDatabaseIdForInserts(0);
        for (int i = 1; i <= 2; i++) {
            Uri entry = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i);
            ByteArrayOutputStream stored = new ByteArrayOutputStream();
            // Whatever the activity writes to this entry's URI lands in stored.
            media.registerOutputStream(entry, stored);
            File photo = jpeg("shot.jpg", 64, 48);
            // The first round goes through updatePhoto and the second through the savePhoto script
            // call; both must give the same result.
            if (i == 1) {
                activity.updatePhoto(photo.getPath());
            } else {
                activity.CallPlatformFunc("savePhoto", photo.getPath(), "");
            }
            idle();
            // Reading 64x48 back from the stored bytes shows the picture was written at its own
            // size.
            assertEquals(Arrays.asList(64, 48), bounds(stored.toByteArray()));
            List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
            // Only the last broadcast is checked: a media scan request for the new entry.
            Intent scan = sent.get(sent.size() - 1);
            assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
            assertEquals(entry, scan.getData());
            // The source file is deleted once it has been saved.
            assertFalse(photo.exists());
            // The count equals i, so each save shows exactly one toast.
            assertEquals(i, ShadowToast.shownToastCount());
            assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
        }
    }
}
