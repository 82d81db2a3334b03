package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the camera server's plate reader, POST /ocr: the body is a JPEG (the crop of the
 * app's green box), read by Debian's tesseract (tesseract-ocr, which .ci/run installs); the answer
 * is {"carplate":"AB123CD"}, or {"error":"…"} as the app's other JSON paths give errors.
 */
final class OcrReader {
    /** Italian plates: car AB123CD, motorbike AB12345, motorcycle ABC123. */
    private static final Pattern PLATE = Pattern.compile("[A-Z]{2}[0-9]{3}[A-Z]{2}|[A-Z]{2}[0-9]{5}|[A-Z]{3}[0-9]{3}");

    private OcrReader() {
    }

    /** One POST /ocr with a JPEG body by an authenticated user. */
    static void serve(Conn c, File data) throws IOException {
        if (!c.method.equals("POST") || c.body.length == 0) {
            c.json(200, Conn.obj("error", "no picture"));
            return;
        }
        String plate = plate(read(c.body));
        c.json(200, plate == null ? Conn.obj("error", "no plate found") : Conn.obj("carplate", plate));
    }

    /** tesseract's text of the picture, one line of text assumed (--psm 7), capitals and digits only. */
    static String read(byte[] jpeg) throws IOException {
        File image = File.createTempFile("ocr", ".jpg");
        try {
            Files.write(image.toPath(), jpeg);
            Process p = new ProcessBuilder("tesseract", image.getPath(), "stdout", "--psm", "7",
                    "-c", "tessedit_char_whitelist=ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor(20, TimeUnit.SECONDS);
            return text;
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            image.delete();
        }
    }

    /** The first plate in the text, spaces and other marks within a line dropped; null when none. */
    static String plate(String text) {
        for (String line : text.split("\n")) {
            Matcher m = PLATE.matcher(line.toUpperCase().replaceAll("[^A-Z0-9]", ""));
            if (m.find()) return m.group();
        }
        return null;
    }
}
