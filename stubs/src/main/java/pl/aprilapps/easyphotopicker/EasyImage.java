// Stand-in for EasyImage (pl.aprilapps:easyimage is not served): starts the camera with an output
// file in the app's cache dir (shared through EasyImageFileProvider) and hands that file to the
// callbacks when the camera returns.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class EasyImage {
    /** The request code of the camera intent (fits the 16 bits a Fragment allows). */
    public static final int REQ_TAKE_PICTURE = 0x3A11;

    private static final String PREFS = "pl.aprilapps.easyphotopicker.stand_in";
    private static final String KEY_FILE = "camera_file";
    private static final String KEY_TYPE = "type";

    private EasyImage() {
    }

    public enum ImageSource {
        CAMERA
    }

    public interface Callbacks {
        void onImagesPicked(List<File> imageFiles, ImageSource source, int type);

        void onImagePickerError(Exception e, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    /**
     * Starts MediaStore.ACTION_IMAGE_CAPTURE from the fragment with EXTRA_OUTPUT a new file under
     * getCacheDir()/EasyImage, as content://<package>.easyimage/<name> (EasyImageFileProvider);
     * the file and type are kept in preferences until the result comes.
     */
    public static void openCamera(Fragment fragment, int type) {
        Context context = fragment.requireContext();
        File dir = EasyImageFileProvider.dir(context);
        File photo;
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            photo = File.createTempFile("photo_", ".jpg", dir);
        } catch (IOException e) {
            throw new IllegalStateException("EasyImage stand-in: no file for the camera", e);
        }
        prefs(context).edit()
                .putString(KEY_FILE, photo.getAbsolutePath())
                .putInt(KEY_TYPE, type)
                .commit();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, EasyImageFileProvider.uriFor(context, photo));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        fragment.startActivityForResult(intent, REQ_TAKE_PICTURE);
    }

    /**
     * For the camera's result: onImagesPicked with the photo file when the camera wrote it,
     * onImagePickerError when it did not, onCanceled when the user backed out. Other request
     * codes are left alone.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data,
                                            Activity activity, Callbacks callbacks) {
        if (requestCode != REQ_TAKE_PICTURE) {
            return;
        }
        SharedPreferences prefs = prefs(activity);
        String path = prefs.getString(KEY_FILE, null);
        int type = prefs.getInt(KEY_TYPE, 0);
        prefs.edit().clear().commit();
        File photo = path == null ? null : new File(path);

        if (resultCode != Activity.RESULT_OK) {
            if (photo != null && photo.length() == 0) {
                photo.delete();
            }
            callbacks.onCanceled(ImageSource.CAMERA, type);
        } else if (photo == null || photo.length() == 0) {
            if (photo != null) {
                photo.delete();
            }
            callbacks.onImagePickerError(
                    new FileNotFoundException("the camera wrote no picture"), ImageSource.CAMERA, type);
        } else {
            callbacks.onImagesPicked(Collections.singletonList(photo), ImageSource.CAMERA, type);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
