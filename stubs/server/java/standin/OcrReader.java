package standin;

import java.io.File;
import java.io.IOException;

/** Stands in for the camera server's plate reader: POST /ocr (to be written). */
final class OcrReader {
    private OcrReader() {
    }

    /** One POST /ocr with a JPEG body by an authenticated user. */
    static void serve(Conn c, File data) throws IOException {
        c.json(501, Conn.obj("error", "not implemented"));
    }
}
