package com.college.smartattendance;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Robolectric's image decoder with Android 15's form of the file-descriptor decoder, which it lacks:
 * decodes the camera's photo from a stream of the file, as it decodes other streams.
 */
@Implements(ImageDecoder.class)
public class CameraPhotoDecoder extends ShadowImageDecoder {

    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source source) throws IOException {
        // The length is not needed because the stream decoder reads the file to its end. 8192
        // bytes is the read buffer handed to the stream form.
        return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, source);
    }
}
