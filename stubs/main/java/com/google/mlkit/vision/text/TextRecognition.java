// Stand-in for ML Kit's TextRecognition (the served package can't run on the JVM): each client
// hands the photo to Debian's tesseract command and completes a real play-services Task with the
// text it read.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TextRecognition {
    private TextRecognition() { }

    /**
     * options is ignored here, whereas ML Kit uses it to pick the script model. Recognition runs
     * through tesseract with English data instead.
     */
    public static TextRecognizer getClient(TextRecognizerOptions options) {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        return new TextRecognizer() {
            @Override
            public Task<Text> process(InputImage image) {
                return Tasks.call(worker, () -> new Text(tesseract(image.getEncoded())));
            }

            @Override
            public void close() { worker.shutdown(); }
        };
    }

    private static String tesseract(byte[] image) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("tesseract", "stdin", "stdout", "-l", "eng")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream input = process.getOutputStream()) { input.write(image); }
        String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("tesseract failed");
        return text.strip();
    }
}
