/*
 * Lets an activity pick a photo from the gallery or take one with the camera, turns the activity
 * result into a file path, then shrinks, rotates and re-encodes the image and posts it as a
 * multipart form to a URL on a background task. The calls run in order: showCamera or showGallery,
 * then onActivityResult from the caller's own onActivityResult, then uploadImage with the returned
 * path. All state sits in static fields that the earlier calls set and the upload reads, so
 * starting a second sequence before the first reaches onPostExecute overwrites them. When the
 * upload ends, the listener gets the result and the per-upload fields are reset.
 */
package ro.talnotix.net;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ImageUpload
{

    /**
     * Request codes used by the overloads that take no request code; onActivityResult compares
     * incoming codes against them.
     */
    private static final int PHOTO_FROM_CAMERA = 1234;
    private static final int PHOTO_FROM_GALLERY = 1235;
    /**
     * Empty file created by generateFile for the camera app to write into. onActivityResult
     * returns its path for camera results, and it is reset to null after an upload.
     */
    private static File generatedFile;

    /**
     * Copied in by uploadImage so the background task can read them, and cleared in onPostExecute.
     */
    private static ArrayList<ImageUploadParameter> params;
    private static String link;

    private static ImageUploadListener listener;

    /**
     * Set by onActivityResult. When true, the upload overwrites the picked file in place and
     * deletes it afterwards; when false, it writes a temporary copy and deletes only that.
     */
    private static boolean isFromCamera = false;

    /**
     * Stays -1 until an overload taking a request code stores the caller's code.
     */
    private static int CUSTOM_REQUEST_CODE = -1;

    /**
     * Maps an activity result to an image path, or "" when nothing matches. For a custom request
     * code, from_camera decides whether the result is the generated camera file or a gallery URI
     * whose MediaStore DATA column is looked up. Each matching branch also sets isFromCamera,
     * which the later upload reads.
     */
    public static String onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data, boolean from_camera){

        if(requestCode == PHOTO_FROM_GALLERY && resultCode == Activity.RESULT_OK && null != data){

            isFromCamera = false;
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor =
                    ctx.getContentResolver().query(selectedImage, filePathColumn, null, null, null);

            // An empty cursor, or one without the data column, gives "".
            if(cursor != null) {
                // moveToFirst must run before getString can read a row; the count check covers an
                // empty cursor, where there is no first row.
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getCount() > 0 && columnIndex >= 0 ? cursor.getString(columnIndex) : "";
                cursor.close();
                return picturePath;
            }
        }

        // The Intent is not read here, because EXTRA_OUTPUT made the camera write straight to
        // generatedFile.
        if(requestCode == CUSTOM_REQUEST_CODE && resultCode == Activity.RESULT_OK && from_camera){

            isFromCamera = true;
            // If generatedFile is null, execution falls through to the remaining checks and
            // usually ends at "".
            if(generatedFile != null) {
                return generatedFile.getAbsolutePath();
            }

        }

        if(requestCode == CUSTOM_REQUEST_CODE && resultCode == Activity.RESULT_OK && null != data && !from_camera){

            isFromCamera = false;
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            // Any exception from the query or cursor, for example on a URI with no such column,
            // yields "".
            try{

                Cursor cursor =
                        ctx.getContentResolver().query(selectedImage, filePathColumn, null, null, null);

                if(cursor != null) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getCount() > 0 && columnIndex >= 0 ? cursor.getString(columnIndex) : "";
                    cursor.close();
                    return picturePath;
                }
            }catch (Exception e){

                e.printStackTrace();
                return "";
            }
        }

        if(requestCode == PHOTO_FROM_CAMERA && resultCode == Activity.RESULT_OK){
            isFromCamera = true;
            if(generatedFile != null){
                return generatedFile.getAbsolutePath();
            }
        }


        // Reached for cancelled results, unknown codes or a null cursor; uploadImage rejects this
        // empty path through onInvalidRequest.
        return "";
    }

    /**
     * Works like the overload taking from_camera, but a custom-code result is only read as a
     * gallery URI from the Intent. A result with the custom code and null data can only reach the
     * PHOTO_FROM_CAMERA check below.
     */
    public static String onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data){

        if(requestCode == PHOTO_FROM_GALLERY && resultCode == Activity.RESULT_OK && null != data){

            isFromCamera = false;
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor =
                    ctx.getContentResolver().query(selectedImage, filePathColumn, null, null, null);

            if(cursor != null) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getCount() > 0 && columnIndex >= 0 ? cursor.getString(columnIndex) : "";
                cursor.close();
                return picturePath;
            }
        }

        if( requestCode ==  CUSTOM_REQUEST_CODE && resultCode == Activity.RESULT_OK && null != data ){

            isFromCamera = false;
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            try{

                Cursor cursor =
                        ctx.getContentResolver().query(selectedImage, filePathColumn, null, null, null);

                if(cursor != null) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getCount() > 0 && columnIndex >= 0 ? cursor.getString(columnIndex) : "";
                    cursor.close();
                    return picturePath;
                }
            }catch (Exception e){

                e.printStackTrace();
                return "";
            }
        }

        if(requestCode == PHOTO_FROM_CAMERA && resultCode == Activity.RESULT_OK){
            isFromCamera = true;
            if(generatedFile != null){
                return generatedFile.getAbsolutePath();
            }
        }


        return "";
    }

    /**
     * Asks a camera app to save a full-size photo into a new file and starts it with
     * PHOTO_FROM_CAMERA. If the write permission is denied, it returns after only a debug log; if
     * no app handles the capture intent, nothing starts.
     */
    public static void showCamera(Activity ctx){

        if(ctx.checkCallingOrSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_DENIED){
            Log.d("ImageUpload", "Is " + Manifest.permission.WRITE_EXTERNAL_STORAGE + " declared in your manifest ?");
            return;
        }

        // Must run before the intent is built, because EXTRA_OUTPUT takes generatedFile's URI.
        // generatedFile is set even when createNewFile fails.
        generateFile();

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(generatedFile));
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(ctx.getPackageManager()) != null) {
            ctx.startActivityForResult(takePictureIntent, PHOTO_FROM_CAMERA);
        }

    }

    /**
     * Same as the other showCamera, but it starts the camera with the caller's code and stores
     * that code for onActivityResult.
     */
    public static void showCamera(Activity ctx, int requestCode){

        if(ctx.checkCallingOrSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_DENIED){
            Log.d("ImageUpload", "Is " + Manifest.permission.WRITE_EXTERNAL_STORAGE + " declared in your manifest ?");
            return;
        }

        generateFile();

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(generatedFile));
        if (takePictureIntent.resolveActivity(ctx.getPackageManager()) != null) {
            // Stored so onActivityResult(..., true) can recognise the caller's own request code.
            CUSTOM_REQUEST_CODE = requestCode;
            ctx.startActivityForResult(takePictureIntent, requestCode);
        }

    }

    /**
     * Opens the system picker on external images with PHOTO_FROM_GALLERY. If no app handles the
     * pick, the catch shows a short toast.
     */
    public static void showGallery(Activity ctx){

        if(ctx.checkCallingOrSelfPermission( Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_DENIED){
            Log.d("ImageUpload", "Is " + Manifest.permission.READ_EXTERNAL_STORAGE + " declared in your manifest ?");
            return;
        }

        try{

            Intent i = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            ctx.startActivityForResult(i, PHOTO_FROM_GALLERY);

        }catch (ActivityNotFoundException e){

            e.printStackTrace();
            Toast.makeText(ctx, "Cannot open Gallery", Toast.LENGTH_SHORT).show();
        }
    }

    public static void showGallery(Activity ctx, int requestCode){

        if(ctx.checkCallingOrSelfPermission( Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_DENIED){
            Log.d("ImageUpload", "Is " + Manifest.permission.READ_EXTERNAL_STORAGE + " declared in your manifest ?");
            return;
        }

        try{

            Intent i = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Stored before the activity starts, so a result with this code can be matched in
            // onActivityResult.
            CUSTOM_REQUEST_CODE = requestCode;
            ctx.startActivityForResult(i, requestCode);

        }catch (ActivityNotFoundException e){

            e.printStackTrace();
            Toast.makeText(ctx, "Cannot open Gallery", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null or empty path, such as the "" from onActivityResult, goes to onInvalidRequest, so
     * listener must not be null. Otherwise link, params and listener are stored for the task and
     * the upload starts; the file handling follows the isFromCamera value left by the last
     * onActivityResult.
     */
    public static void uploadImage(String link, ArrayList<ImageUploadParameter> params, String photo, ImageUploadListener listener){

        if(photo == null || photo.length() == 0){
            listener.onInvalidRequest();
            return;
        }

        ImageUpload.link = link;
        ImageUpload.params = params;
        ImageUpload.listener = listener;

        // AsyncTask requires execute on the main thread; onPreExecute, and so
        // listener.onPreExecute, runs there before execute returns.
        new UploadPOST().execute(new File(photo));

    }

    /*****Helpful methods*****/

    private static class UploadPOST extends AsyncTask<File, Void, String>{

        /**
         * Runs off the main thread. It first decodes the photo at most 2048 px per side, turns it
         * upright by its EXIF tag and saves it as JPEG, then posts it. An IOException in that
         * first part leaves image pointing at the file as it was, so the upload still goes ahead.
         * It returns the response body text, or null for a non-2xx status or any exception.
         */
        @Override
        protected String doInBackground(File... parameters) {

            // parameters[0] is kept unchanged so the deletion step below can tell the picked file
            // from a temporary copy.
            File image = parameters[0];

            /*** RESIZE PHOTO TO MAXSIZE 2048X2048 -> SAVE HEAP MEMORY !!! ***/
            try{
                Log.d("ImageUpload", "resampling");

                // The loop halves both sides until each is at most 2048, doubling the
                // power-of-two sample size each time. 4000x3000 gives scale 2 (2000x1500),
                // 4096x4096 gives scale 2 (2048x2048), and 2048x1024 stays as it is.
                int maxSize = 2048;

                BitmapFactory.Options o = new BitmapFactory.Options();
                // Reads only the dimensions without allocating pixels; an unreadable file reports
                // -1 for both, which passes the size check at once with scale 1.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(image.getAbsolutePath(), o);
                int width_tmp = o.outWidth, height_tmp = o.outHeight;
                int scale = 1;
                while (true) {
                    if (width_tmp <= maxSize && height_tmp <= maxSize) {
                        break;
                    }
                    width_tmp /= 2; height_tmp /= 2;
                    scale *= 2;
                }
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                // The loop makes scale a power of two, so the decoder applies exactly this factor.
                o2.inSampleSize = scale;
                Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), o2);
                // A file that is no image decodes to null, and is uploaded as it is.
                if(bitmap == null) throw new IOException("cannot decode " + image);
                /*** END RESIZE PHOTO TO MAXSIZE 2048X2048 -> SAVE HEAP MEMORY !!!***/
                Log.d("ImageUpload", "get original Exif");

                // EXIF is read from the source file, because the decoded bitmap carries none. The
                // re-encoded JPEG carries none either, so its rotation happens only once, here.
                ExifInterface exif = new ExifInterface(image.getAbsolutePath());
                // These EXIF values mean the stored pixels must be turned 90, 180 and 270 degrees
                // to display upright. Any other value leaves the bitmap as decoded.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // createBitmap sizes the new bitmap to the rotated bounds, so 90 and 270 swap the
                // sides: a 2000x1500 decode becomes 1500x2000.
                Matrix matrix = new Matrix();
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // rotating bitmap
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // rotating bitmap
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    matrix.postRotate(270);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // rotating bitmap
                }

                // The camera file is overwritten in place at JPEG quality 100; gallery originals
                // are left untouched.
                if(isFromCamera) {
                    try(FileOutputStream out = new FileOutputStream(image)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    }
                }else{
                    // image points at the copy only once it is written, so a failure uploads the
                    // original.
                    File copy = new File(Environment.getExternalStorageDirectory(), generateTempName());
                    // If the name already exists, createNewFile returns false and the
                    // FileOutputStream truncates that file.
                    copy.createNewFile();
                    try(FileOutputStream out = new FileOutputStream(copy)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    }
                    image = copy;
                }

            }catch (IOException e){
                Log.d("ImageUpload", "something went wrong manipulating files, fallback");
                e.printStackTrace();
            }

            /*****UPLOAD IMAGE TO SERVER*****/
            try {

                // Only used for the execution-time log below.
                long time1 = System.currentTimeMillis();

                RequestBody requestBody;

                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

                Log.d("ImageUpload", "upload link: " + link);
                Log.d("ImageUpload", "upload image path & size: " + image.getAbsolutePath() + " " + image.length());

                // The part is named "image", carries the file's own name and is typed "image/jpg".
                // OkHttp reads the file while sending, so it must not be deleted before execute
                // returns.
                multipartBuilder.addFormDataPart("image",
                        image.getName(),
                        RequestBody.create(MediaType.parse("image/jpg"), image));


                // With null or empty params, the form carries only the image part.
                if(params != null && params.size() != 0){

                    for(ImageUploadParameter p : params){

                        Log.d("ImageUpload", p.toString());
                        multipartBuilder.addFormDataPart(p.getParameter(), p.getValue());
                    }
                }

                requestBody = multipartBuilder.build();

                Request request = new Request.Builder()
                        .url(link)
                        .post(requestBody)
                        .build();

                OkHttpClient client = OkHttpClientSingleton.getInstance().getClient();

                // Blocks this background thread until the response arrives; network failures throw
                // and end in the catch below, before any file is deleted.
                Response response = client.newCall(request).execute();

                Log.d("ImageUpload", "execution time:" + (System.currentTimeMillis() - time1));

                // For camera photos, the shot file is removed; for gallery photos, only a
                // temporary copy is removed, and that happens only when the copy was written.
                if(isFromCamera) {
                    parameters[0].delete();
                }else if(image != parameters[0]){
                    image.delete();
                }


                // An unsuccessful response is closed to free its connection, and null makes
                // onPostExecute call onError.
                if(!response.isSuccessful()) {
                    response.close();
                    return null;
                }

                // string() reads the whole body and closes it.
                return response.body().string();

            }catch (Exception e){
                e.printStackTrace();
                return null;
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            listener.onPreExecute();
        }

        /**
         * Runs on the main thread. Static state is reset only after the listener is called, so the
         * next pick starts with no camera file and isFromCamera false.
         */
        @Override
        protected void onPostExecute(String result) {

            if(result == null)
                listener.onError("error");
            else
                listener.onPostExecute(result);

            link = null;
            params = null;
            generatedFile = null;
            listener = null;
            isFromCamera = false;

            super.onPostExecute(result);
        }
    }

    /**
     * Creates an empty file in the external storage root named IMG_ plus year, month, day, 24-hour
     * hour, minute and second, each after the year padded to two digits, plus .jpg. Calendar.MONTH
     * counts from zero, so month index 2 becomes "03". A createNewFile failure is only printed.
     */
    private static void generateFile(){
        String filename = "IMG_";
        filename += Calendar.getInstance().get(Calendar.YEAR);
        if(Calendar.getInstance().get(Calendar.MONTH) + 1 < 10)
            filename += "0" + (Calendar.getInstance().get(Calendar.MONTH) + 1);
        else
            filename += (Calendar.getInstance().get(Calendar.MONTH) + 1);

        if(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) < 10)
            filename += "0" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        else
            filename += Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        if(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 10)
            filename += "0" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        else
            filename += Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        if(Calendar.getInstance().get(Calendar.MINUTE) < 10)
            filename += "0" + Calendar.getInstance().get(Calendar.MINUTE);
        else
            filename += Calendar.getInstance().get(Calendar.MINUTE);

        if(Calendar.getInstance().get(Calendar.SECOND) < 10)
            filename += "0" + Calendar.getInstance().get(Calendar.SECOND);
        else
            filename += Calendar.getInstance().get(Calendar.SECOND);

        filename += ".jpg";
        generatedFile = new File(Environment.getExternalStorageDirectory(), filename);
        try {
            generatedFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the same timestamped name as generateFile but creates no file; the caller creates it.
     */
    private static String generateTempName(){
        String filename = "IMG_";
        filename += Calendar.getInstance().get(Calendar.YEAR);
        if(Calendar.getInstance().get(Calendar.MONTH) + 1 < 10)
            filename += "0" + (Calendar.getInstance().get(Calendar.MONTH) + 1);
        else
            filename += (Calendar.getInstance().get(Calendar.MONTH) + 1);

        if(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) < 10)
            filename += "0" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        else
            filename += Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        if(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 10)
            filename += "0" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        else
            filename += Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        if(Calendar.getInstance().get(Calendar.MINUTE) < 10)
            filename += "0" + Calendar.getInstance().get(Calendar.MINUTE);
        else
            filename += Calendar.getInstance().get(Calendar.MINUTE);

        if(Calendar.getInstance().get(Calendar.SECOND) < 10)
            filename += "0" + Calendar.getInstance().get(Calendar.SECOND);
        else
            filename += Calendar.getInstance().get(Calendar.SECOND);

        filename += ".jpg";

        return filename;
    }
}
