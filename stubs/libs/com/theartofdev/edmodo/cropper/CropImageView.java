// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper), not served here: picks an image through the system picker, no crop screen; the members this app calls.
package com.theartofdev.edmodo.cropper;

/** Only the option enums the app passes to CropImage.activity(). */
public final class CropImageView {
    public enum Guidelines { OFF, ON }

    public enum CropShape { OVAL }

    public enum ScaleType { FIT_CENTER }
}
