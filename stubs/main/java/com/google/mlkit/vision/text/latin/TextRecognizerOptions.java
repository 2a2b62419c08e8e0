// Stand-in for ML Kit's Latin script options: the recogniser stand-in reads Latin text only.
package com.google.mlkit.vision.text.latin;

public final class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() { }
}
