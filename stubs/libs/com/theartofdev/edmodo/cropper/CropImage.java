// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper), not served here: picks an image through the system picker, no crop screen; the members this app calls.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {
    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /** The picked image: the result intent's data. */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        return data == null ? null : data.getData();
    }

    /** Never null; its uri is the result intent's data, if any. */
    public static ActivityResult getActivityResult(Intent data) {
        return new ActivityResult(data == null ? null : data.getData());
    }

    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }

    /** The crop options are taken and ignored; start opens the picker for PICK_IMAGE_CHOOSER_REQUEST_CODE. */
    public static final class ActivityBuilder {
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setInitialCropWindowPaddingRatio(float ratio) {
            return this;
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fix) {
            return this;
        }

        public ActivityBuilder setAllowFlipping(boolean allow) {
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape shape) {
            return this;
        }

        public ActivityBuilder setScaleType(CropImageView.ScaleType scaleType) {
            return this;
        }

        public ActivityBuilder setCropMenuCropButtonTitle(CharSequence title) {
            return this;
        }

        public void start(Activity activity) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            activity.startActivityForResult(intent, PICK_IMAGE_CHOOSER_REQUEST_CODE);
        }
    }
}
