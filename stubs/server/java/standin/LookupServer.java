package standin;

import java.io.File;
import java.io.IOException;

/** Stands in for the camera server's lookup service: the websocket /ws (to be written). */
final class LookupServer {
    private LookupServer() {
    }

    /** One upgrade request to /ws by an authenticated user. */
    static void serve(Conn c, String user, File data) throws IOException {
        c.json(501, Conn.obj("error", "not implemented"));
    }
}
