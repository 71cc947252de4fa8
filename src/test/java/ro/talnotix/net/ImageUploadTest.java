/*
 * Drives ImageUpload under Robolectric against a LoopbackServer. Gallery and camera results are
 * turned into file paths by onActivityResult, those paths are uploaded, and the multipart body the
 * server kept is split back into named fields to check what arrived. Listener callbacks are
 * recorded in order in events, and upload() runs the main looper until a second callback lands, so
 * every check runs after the request has finished. Each test gets a fresh server answering "saved"
 * and a fresh activity, and the server is stopped after each test.
 */
package ro.talnotix.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageUploadTest {
    /** A gallery app's own content URI: Robolectric's media provider does not answer it. */
    private static final Uri PICKED = Uri.parse("content://com.example.gallery/images/5");

    private LoopbackServer server;
    private Activity activity;
    private Application app;
    /**
     * Shared by the listener and the assertions, and cleared between steps inside one test so each
     * step's sequence is compared alone.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Turns each callback into a short string, for example "post:saved" or "error:error", so a
     * whole run can be checked with one list equality.
     */
    private final ImageUploadListener listener = new ImageUploadListener() {
        @Override public void onPreExecute() { events.add("pre"); }
        @Override public void onPostExecute(String result) { events.add("post:" + result); }
        @Override public void onInvalidRequest() { events.add("invalid"); }
        @Override public void onError(String result) { events.add("error:" + result); }
    };

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        server.answer = "saved";
        // setup() takes the activity through its lifecycle, so it can start other activities and
        // show toasts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static File jpeg(File file, int width, int height) throws Exception {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private void upload(String path, ArrayList<ImageUploadParameter> params) throws Exception {
        ImageUpload.uploadImage(server.url(), params, path, listener);
        // Waits for more than one event, meaning "pre" plus either "post:..." or "error:...". An
        // invalid request gives only one event, so uploadRules calls uploadImage directly in that
        // case instead of using this helper.
        LoopbackServer.idleUntil(() -> events.size() > 1);
    }

    /** The parts of the last multipart request, by field name. */
    private Map<String, byte[]> parts() {
        String type = server.headers.getFirst("Content-Type");
        assertTrue(type, type.startsWith("multipart/form-data"));
        // Adds 9, the length of "boundary=", to reach the boundary value. Prefixing it with CRLF
        // and "--" matches how each part separator appears in the body.
        String delimiter = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
        // ISO-8859-1 maps every byte to one char and back unchanged, so JPEG bytes survive the
        // string round trip. The leading CRLF lets the very first boundary, which opens the body
        // with no CRLF before it, match the delimiter too.
        String text = "\r\n" + new String(server.body, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : text.split(delimiter)) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            // Skips the empty preamble piece and the closing "--" piece, which have no part
            // headers or no field name.
            if (headersEnd < 0 || name < 0) continue;
            // The key runs from after name=" to the next quote. The value is everything after the
            // blank line, because the split already removed the CRLF that comes before the next
            // boundary.
            parts.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                    part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static String size(byte[] image) throws Exception {
        // Decodes the uploaded bytes with ImageIO, so only the pixel size is compared and not the
        // encoded bytes.
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(image));
        return decoded.getWidth() + "x" + decoded.getHeight();
    }

    private Intent pickResult(String path) {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][] {{path}});
        // Makes queries for PICKED return a one-row cursor whose DATA column holds the path, which
        // is where onActivityResult reads the picked file's path from.
        shadowOf(app.getContentResolver()).setCursor(PICKED, cursor);
        return new Intent().setData(PICKED);
    }

    @Test
    public void uploadsGalleryPickShrunkAndUpright() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        // The JPEG is written into external storage, whose listing is checked at the end to see
        // what the upload left behind.
        File original = jpeg(new File(dir, "holiday.jpg"), 4000, 3000);
        ExifInterface exif = new ExifInterface(original.getAbsolutePath());
        // Orientation 6 asks for a quarter turn. After it, the 4000x3000 pixels should come out
        // upright as 3000x4000 before shrinking.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();

        // 1235 is the request code showGallery uses when none is given, as
        // showGalleryStartsPickerWithRequestCode asserts.
        String path = ImageUpload.onActivityResult(activity, 1235, Activity.RESULT_OK, pickResult(original.getAbsolutePath()));
        ArrayList<ImageUploadParameter> params = new ArrayList<>();
        params.add(new ImageUploadParameter("user", "42"));
        // The builder form of ImageUploadParameter must produce the same field as the two-argument
        // constructor.
        params.add(new ImageUploadParameter().setParameter("album").setValue("trips"));
        upload(path, params);

        assertEquals(Arrays.asList("pre", "post:saved"), events);
        Map<String, byte[]> parts = parts();
        // 4000x3000 turned upright is 3000x4000, and halving both sides gives 1500x2000, so both
        // the turn and the shrink reached the server.
        assertEquals("1500x2000", size(parts.get("image")));
        assertEquals("42", new String(parts.get("user"), StandardCharsets.UTF_8));
        assertEquals("trips", new String(parts.get("album"), StandardCharsets.UTF_8));
        // Only the original file remains, so whatever was uploaded left no extra file in the
        // directory and the picked photo was not deleted.
        assertEquals(Arrays.asList("holiday.jpg"), Arrays.asList(dir.list()));
    }

    @Test
    public void undecodableGalleryPickIsUploadedAsItIsAndKept() throws Exception {
        File original = new File(Environment.getExternalStorageDirectory(), "notes.jpg");
        Files.write(original.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decodes it to null, as a device does
        upload(ImageUpload.onActivityResult(activity, 1235, Activity.RESULT_OK, pickResult(original.getAbsolutePath())), null);

        assertEquals(Arrays.asList("pre", "post:saved"), events);
        // Bytes that cannot be decoded are sent unchanged instead of failing the upload.
        assertEquals("not an image", new String(parts().get("image"), StandardCharsets.UTF_8));
        // A gallery file survives the upload, unlike a camera shot (see
        // cameraShotIsFoundUploadedAndDeleted).
        assertTrue(original.exists());
    }

    @Test
    public void uploadRules() throws Exception {
        File photo = jpeg(new File(Environment.getExternalStorageDirectory(), "wide.jpg"), 2048, 1024);
        upload(photo.getAbsolutePath(), null);
        // A 2048x1024 photo arrives at its own size, so unlike the 4000-pixel photo it is not
        // shrunk.
        assertEquals("2048x1024", size(parts().get("image")));

        events.clear();
        server.status = 500;
        upload(photo.getAbsolutePath(), null);
        // A 500 status reaches onError with the text "error", after onPreExecute has already
        // fired.
        assertEquals(Arrays.asList("pre", "error:error"), events);

        events.clear();
        int sent = server.requests;
        // An empty path must be refused at once. The assertion runs without idling the looper, so
        // onInvalidRequest is expected synchronously.
        ImageUpload.uploadImage(server.url(), null, "", listener);
        assertEquals(Arrays.asList("invalid"), events);
        // The server's request count has not changed, so nothing was sent.
        assertEquals(sent, server.requests);
    }

    @Test
    public void showGalleryStartsPickerWithRequestCode() {
        ShadowActivity shadow = shadowOf(activity);
        ImageUpload.showGallery(activity);
        // Without the read permission, nothing is started.
        assertNull(shadow.getNextStartedActivityForResult());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ImageUpload.showGallery(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, started.intent.getData());
        assertEquals(1235, started.requestCode);

        ImageUpload.showGallery(activity, 77);
        assertEquals(77, shadow.getNextStartedActivityForResult().requestCode);

        // From here on, starting an activity that no app resolves fails, so showGallery must catch
        // that and show the toast.
        shadowOf(app).checkActivities(true);
        ImageUpload.showGallery(activity);
        assertEquals("Cannot open Gallery", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraShotIsFoundUploadedAndDeleted() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Without the write permission, no capture activity is started.
        ImageUpload.showCamera(activity);
        assertNull(shadow.getNextStartedActivityForResult());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.getApplicationInfo().targetSdkVersion = Build.VERSION.SDK_INT;
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Gives the capture intent an activity to resolve to.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        ImageUpload.showCamera(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(1234, started.requestCode);
        // A camera result carries no intent data. The path must come from what showCamera set up,
        // and it must match the file URI passed as EXTRA_OUTPUT.
        String path = ImageUpload.onActivityResult(activity, 1234, Activity.RESULT_OK, null);
        File shot = new File(path);
        assertTrue(shot.getName().matches("IMG_\\d{14}\\.jpg"));
        assertEquals(Uri.fromFile(shot), started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // Writes a 640x480 JPEG at the returned path, as the camera app would.
        jpeg(shot, 640, 480);
        upload(path, null);
        assertEquals("640x480", size(parts().get("image")));
        // The camera shot is removed once uploaded, unlike gallery picks.
        assertFalse(shot.exists());

        ImageUpload.showCamera(activity, 88);
        started = shadow.getNextStartedActivityForResult();
        assertEquals(88, started.requestCode);
        // The five-argument overload with true accepts the custom code 88 and returns the same
        // file that was handed to the camera.
        String custom = ImageUpload.onActivityResult(activity, 88, Activity.RESULT_OK, null, true);
        assertEquals(Uri.fromFile(new File(custom)), started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void onActivityResultTurnsGalleryResultIntoPath() {
        // The default gallery code works without any earlier showGallery call.
        assertEquals("/sdcard/DCIM/picked.jpg", ImageUpload.onActivityResult(activity, 1235, Activity.RESULT_OK, pickResult("/sdcard/DCIM/picked.jpg")));

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ImageUpload.showGallery(activity, 77);
        // After showGallery with 77, results under code 77 are also turned into paths.
        assertEquals("/sdcard/DCIM/picked.jpg", ImageUpload.onActivityResult(activity, 77, Activity.RESULT_OK, pickResult("/sdcard/DCIM/picked.jpg")));

        // A cancelled result and an unknown request code both give an empty string, not null.
        assertEquals("", ImageUpload.onActivityResult(activity, 1235, Activity.RESULT_CANCELED, pickResult("/sdcard/DCIM/picked.jpg")));
        assertEquals("", ImageUpload.onActivityResult(activity, 4321, Activity.RESULT_OK, pickResult("/sdcard/DCIM/picked.jpg")));

        RoboCursor noDataColumn = new RoboCursor();
        noDataColumn.setColumnNames(Arrays.asList(MediaStore.Images.Media.DISPLAY_NAME));
        noDataColumn.setResults(new Object[][] {{"picked.jpg"}});
        shadowOf(app.getContentResolver()).setCursor(PICKED, noDataColumn);
        assertEquals("", ImageUpload.onActivityResult(activity, 1235, Activity.RESULT_OK, new Intent().setData(PICKED)));
        // Even when the DATA column is missing, the cursor is closed before returning "".
        assertTrue(noDataColumn.isClosed());
        RoboCursor empty = new RoboCursor();
        empty.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        empty.setResults(new Object[0][]);
        shadowOf(app.getContentResolver()).setCursor(PICKED, empty);
        assertEquals("", ImageUpload.onActivityResult(activity, 77, Activity.RESULT_OK, new Intent().setData(PICKED)));
        // A cursor with no rows gives "" under code 77 too, and is still closed.
        assertTrue(empty.isClosed());
    }
}
