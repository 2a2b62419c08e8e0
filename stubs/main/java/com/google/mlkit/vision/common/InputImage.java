// Stand-in for ML Kit's InputImage (the served package runs a native pipeline that can't load on
// the JVM): it holds the photo's encoded bytes for the text recogniser stand-in.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class InputImage {
    private final byte[] encoded;

    private InputImage(byte[] encoded) { this.encoded = encoded; }

    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("No image at " + uri);
            // Keeps the raw file bytes undecoded, whereas ML Kit's fromFilePath decodes the image
            // into a bitmap.
            return new InputImage(input.readAllBytes());
        }
    }

    /** The photo as it was stored (JPEG or PNG). */
    public byte[] getEncoded() { return encoded; }
}
