package com.telvirix.thermalcameramanager;

import android.graphics.ImageDecoder;
import android.util.Size;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The host's part for thumbnails (ContentResolver.loadThumbnail): Robolectric's ImageDecoder lacks
 * SDK 35's file-descriptor decoder and sampled sizes, so the descriptor is read as a stream and the
 * sampled size is worked out from the image's. Registered in robolectric.properties.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class HostImageDecoder extends ShadowImageDecoder {
    @RealObject
    private ImageDecoder decoder;

    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) throws IOException {
        return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, source);
    }

    @Implementation
    protected Size getSampledSize(int sampleSize) {
        int width = ReflectionHelpers.getField(decoder, "mWidth");
        int height = ReflectionHelpers.getField(decoder, "mHeight");
        return new Size((width + sampleSize - 1) / sampleSize, (height + sampleSize - 1) / sampleSize);
    }
}
