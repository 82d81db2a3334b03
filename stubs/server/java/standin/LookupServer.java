package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the camera server's lookup service, the websocket /ws (RFC 6455, done here by
 * hand on the connection's streams): each text frame `TASK=…&CARPLATE=…[&REQUEST_TYPE=n]…` gets
 * one JSON text frame in the shape CarPlateVisura reads for that task, answered from lookups.txt
 * (the registries the server asks), for the services that server.txt offers; with NEEDPDF=TRUE
 * the answer carries a PDF made here. A request it can't answer gets {"error": …}.
 */
final class LookupServer {
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    static final List<String> requests = new CopyOnWriteArrayList<>();

    private LookupServer() {
    }

    /** One upgrade request to /ws by an authenticated user: the handshake, then frames until the close. */
    static void serve(Conn c, String user, File data) throws IOException {
        String key = c.header("sec-websocket-key", "");
        // Only the Upgrade and Sec-WebSocket-Key headers are checked here; the request method,
        // Connection header and Sec-WebSocket-Version that RFC 6455 also requires of a client
        // handshake are not.
        if (!c.header("upgrade", "").equalsIgnoreCase("websocket") || key.isEmpty()) {
            c.json(400, Conn.obj("error", "websocket upgrade expected"));
            return;
        }
        InputStream in = c.in();
        OutputStream out = c.out();
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + accept(key) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        while (true) {
            int head = in.read(), second = in.read();
            if (head < 0 || second < 0) return;
            long length = second & 0x7f;
            if (length == 126) length = ByteBuffer.wrap(in.readNBytes(2)).getShort() & 0xffff;
            else if (length == 127) length = ByteBuffer.wrap(in.readNBytes(8)).getLong();
            // An unmasked client frame is accepted and read as it stands, whereas RFC 6455 has a
            // server close the connection when a client frame is not masked.
            byte[] mask = (second & 0x80) != 0 ? in.readNBytes(4) : null;
            byte[] payload = in.readNBytes((int) length);
            for (int i = 0; mask != null && i < payload.length; i++) payload[i] ^= mask[i % 4];
            // The FIN bit is never looked at and continuation (0) and binary (2) frames are read
            // and dropped, so the first part of a fragmented text message is answered on its own,
            // unlike RFC 6455, where fragments are joined into one message.
            switch (head & 0x0f) {
                case 1 -> {
                    String text = new String(payload, StandardCharsets.UTF_8);
                    requests.add(text);
                    frame(out, 1, answer(Conn.form(text), data).getBytes(StandardCharsets.UTF_8));
                }
                case 8 -> {
                    frame(out, 8, payload);
                    return;
                }
                case 9 -> frame(out, 10, payload);
                default -> {
                }
            }
        }
    }

    private static String accept(String key) {
        try {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(StandardCharsets.US_ASCII));
            return Base64.getEncoder().encodeToString(sha1);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A final, unmasked frame of the server. */
    private static void frame(OutputStream out, int opcode, byte[] payload) throws IOException {
        ByteBuffer head = ByteBuffer.allocate(10).put((byte) (0x80 | opcode));
        if (payload.length < 126) head.put((byte) payload.length);
        else if (payload.length < 65536) head.put((byte) 126).putShort((short) payload.length);
        else head.put((byte) 127).putLong(payload.length);
        out.write(head.array(), 0, head.position());
        out.write(payload);
        out.flush();
    }

    /** The answer to one request: its task (TASK + REQUEST_TYPE, e.g. CHECK_DTT2) looked up in lookups.txt. */
    static String answer(Map<String, String> q, File data) throws IOException {
        String task = q.getOrDefault("TASK", "") + q.getOrDefault("REQUEST_TYPE", "");
        // two-wheeler plates come split after their letters ("AB|12345")
        String plate = q.getOrDefault("CARPLATE", "").replace("|", "").trim().toUpperCase(Locale.ROOT);
        if (!task.startsWith("CHECK_")) return Conn.obj("error", "Richiesta non valida: " + task);
        String service = task.substring(6).toLowerCase(Locale.ROOT);
        if (StandInServer.lines(new File(data, "server.txt")).contains("services." + service + "=false"))
            return Conn.obj("error", "Servizio " + service + " non attivo");
        if (plate.isEmpty()) return Conn.obj("error", "Targa o codice non indicato");
        List<String[]> records = new ArrayList<>();
        for (String line : StandInServer.lines(new File(data, "lookups.txt"))) records.add(line.split(";", -1));
        String[] vehicle = first(records, "vehicle", 1, plate);
        String[] owner = first(records, "owner", 1, plate);
        String notFound = Conn.obj("error", plate + " non presente in archivio");
        List<Object> details = new ArrayList<>();
        switch (task) {
            case "CHECK_ANIA" -> {
                if (vehicle == null) return notFound;
                if (vehicle[6].isEmpty()) return Conn.obj("error", "Nessuna copertura assicurativa per " + plate);
                return Conn.obj("scadenza_copertura", vehicle[8], "data_effetto", vehicle[7], "denominazione", vehicle[6],
                        "modello", vehicle[2] + " " + vehicle[3], "contraente", vehicle[9]);
            }
            case "CHECK_MININTERNO" -> {
                String[] stolen = first(records, "stolen", 1, plate);
                return Conn.obj("result", stolen != null ? stolen[2] : "Nessuna segnalazione di furto per " + plate);
            }
            case "CHECK_DTT0" -> {
                if (vehicle == null) return notFound;
                // the owner's keys carry a 5-character prefix that the app drops
                String ownerData = owner == null ? "{}" : Conn.obj("prop_cognome", owner[4], "prop_nome", owner[3], "prop_codiceFiscale", owner[5]);
                return Conn.obj("marca", vehicle[2], "modello", vehicle[3], "telaio", vehicle[4], "dataImmatricolazione", vehicle[5],
                        "datiProprietario", Conn.raw(ownerData));
            }
            case "CHECK_DTT1" -> {
                StringBuilder owners = new StringBuilder();
                for (String[] r : all(records, "owner", 1, plate))
                    owners.append(owners.length() > 0 ? "," : "").append(Conn.obj("from", r[2], "name", r[3], "surname", r[4], "code", r[5], "type", r[6]));
                return owners.length() == 0 ? notFound : Conn.obj("owners", Conn.raw("[" + owners + "]"));
            }
            case "CHECK_DTT2" -> {
                if ("FISCALCODE".equals(q.get("INPUT_TYPE"))) {
                    String[] owned = first(records, "owner", 5, plate);
                    vehicle = owned == null ? null : first(records, "vehicle", 1, owned[1]);
                    owner = owned;
                }
                if (vehicle == null) return notFound;
                details.addAll(List.of("targa", vehicle[1], "marca", vehicle[2], "modello", vehicle[3], "telaio", vehicle[4], "dataImmatricolazione", vehicle[5]));
                if (owner != null) details.addAll(List.of("intestatario", owner[3] + " " + owner[4], "codiceFiscale", owner[5]));
            }
            case "CHECK_DTT3" -> {
                String[] l = first(records, "licence", 1, plate);
                if (l == null) return notFound;
                details.addAll(List.of("cognome", l[2], "nome", l[3], "numeroPatente", l[4], "categoria", l[5], "dataRilascio", l[6], "dataScadenza", l[7], "stato", l[8]));
            }
            case "CHECK_DTT4" -> {
                String[] f = first(records, "foreign", "VIN".equals(q.get("EUCARIS_INPUT_TYPE")) ? 3 : 2, plate);
                if (f == null || !f[1].equals(q.get("OVERRIDE_COUNTRY"))) return notFound;
                details.addAll(List.of("registrationNumber", f[2], "make", f[4], "model", f[5], "vin", f[3], "country", f[1]));
            }
            case "CHECK_DTT5" -> {
                String[] f = first(records, "foreignlicence", 2, plate);
                if (f == null || !f[1].equals(q.get("OVERRIDE_COUNTRY"))) return notFound;
                details.addAll(List.of("licenceNumber", f[2], "country", f[1], "categories", f[3], "expiryDate", f[4]));
            }
            case "CHECK_SCNTT", "CHECK_LOCAL_LIST" -> {
                boolean scntt = task.equals("CHECK_SCNTT");
                StringBuilder results = new StringBuilder();
                for (String[] r : all(records, scntt ? "scntt" : "local", 1, plate))
                    results.append(results.length() > 0 ? "," : "").append(scntt
                            ? Conn.obj("Category", r[2], "Action", r[3], "Role", r[4], "Note", r[5], "OfficeDecrypt", r[6])
                            : Conn.obj("list", r[2], "result", r[3]));
                return Conn.obj("results", Conn.raw("[" + results + "]"));
            }
            default -> {
                return Conn.obj("error", "Richiesta non valida: " + task);
            }
        }
        // DTT2-5: the details, keyed as fields.js labels them, and the PDF when asked for
        List<Object> answer = new ArrayList<>(List.of("details", Conn.raw(Conn.obj(details.toArray()))));
        if ("TRUE".equals(q.get("NEEDPDF"))) {
            List<String> lines = new ArrayList<>(List.of("Visura " + task.substring(6) + " - " + plate, ""));
            for (int i = 0; i + 1 < details.size(); i += 2) lines.add(details.get(i) + ": " + details.get(i + 1));
            answer.addAll(List.of("pdf", Base64.getEncoder().encodeToString(pdf(lines))));
            // a licence lookup also hands the driving licence itself
            if (task.equals("CHECK_DTT3")) answer.addAll(List.of("drive_license_pdf", Base64.getEncoder().encodeToString(pdf(lines.subList(2, lines.size())))));
        }
        return Conn.obj(answer.toArray());
    }

    private static List<String[]> all(List<String[]> records, String kind, int field, String value) {
        List<String[]> found = new ArrayList<>();
        for (String[] r : records)
            if (r[0].equals(kind) && r.length > field && r[field].equalsIgnoreCase(value)) found.add(r);
        return found;
    }

    private static String[] first(List<String[]> records, String kind, int field, String value) {
        List<String[]> found = all(records, kind, field, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** A one-page PDF (Helvetica, one text line each), written by hand with its cross-reference table. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 800 Td 16 TL");
        for (String line : lines) text.append(" (").append(line.replaceAll("[()\\\\]", "\\\\$0")).append(") Tj T*");
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
