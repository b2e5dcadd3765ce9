/*
 * Starts the device's camera or image-picker activity from a fragment. The result comes back to
 * that fragment's onActivityResult, tagged with one of the two request codes so it can tell which
 * source answered.
 */
package org.belrito.iris.crop;

import android.content.Intent;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

/**
 * Asks the device for a photo, from the camera or the gallery; the result goes to the fragment.
 */
public class ImagePicker {

    public static final int REQUEST_CAMERA = 2001;
    public static final int REQUEST_GALLERY = 2002;

    public static void openCamera(Fragment fragment) {
        fragment.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    public static void openGallery(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        fragment.startActivityForResult(intent, REQUEST_GALLERY);
    }
}
