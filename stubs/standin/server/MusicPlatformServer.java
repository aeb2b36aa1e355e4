/*
 * Stand-in for the app's music platform backend, which can't be had: a small working replacement
 * written from what the client code sends and reads. It listens on the host, port and paths that
 * src/main/assets/config.xml names; answers the JSON POST commands, checking sender (002),
 * command (003), verifyData (004), timestamp (005) and session (006); serves lyrics and audio
 * honouring Range, GET_IMG placeholders, the app icon, radio logos, the special page and the
 * update XML. Its catalogue comes from catalogue.json; users and what they do stay in memory.
 *
 * On its own: mvn -q compile exec:java -Dexec.mainClass=standin.server.MusicPlatformServer
 */
package standin.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class MusicPlatformServer extends NanoHTTPD {

    static final String SENDER = "MP_SENDER_MOBILEAPP";
    static final String KEY = "MP_KEY_MOBILEAPP";
    private static final Set<String> FILE_COMMANDS = Set.of("MP_COMMAND_LISTEN_SONG_LRC",
            "MP_COMMAND_LISTEN_SONG", "MP_COMMAND_DOWNLOAD_SONG_FILE");
    private static final long TIMESTAMP_WINDOW_MILLIS = 10 * 60 * 1000;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,9})-(\\d{0,9})");

    private final String base;
    private final String servicePath;
    private final String iconPath;
    private final String imagePath;
    private final String specialPath;
    private final String updatePath;
    private final String updateQuery;
    private final Catalogue catalogue;
    private final Accounts accounts;
    private final Map<String, Function<Call, String>> commands = new HashMap<>();
    private boolean verbose;

    /** Reads config.xml and catalogue.json; start() or startInBackground() then listens. */
    public MusicPlatformServer() throws Exception {
        this(readConfig());
    }

    private MusicPlatformServer(Map<String, Map<String, String>> config) throws IOException {
        super(config.get("server").get("ip"), Integer.parseInt(config.get("server").get("port")));
        Map<String, String> server = config.get("server");
        base = server.get("protocal") + "://" + server.get("ip") + ":" + server.get("port") + "/";
        servicePath = "/" + server.get("uri");
        iconPath = "/" + server.get("uriAppIcon");
        imagePath = "/" + server.get("imgurl");
        String[] update = server.get("uriUpdate").split("\\?", 2);
        updatePath = "/" + update[0];
        updateQuery = update.length > 1 ? update[1] : "";
        String specialUrl = config.get("specialurl").get("url");
        specialPath = URI.create(specialUrl).getPath();
        Catalogue.Data data;
        try (Reader in = new InputStreamReader(open("catalogue.json", "stubs/standin/server/catalogue.json"), UTF_8)) {
            data = new Gson().fromJson(in, Catalogue.Data.class);
        }
        catalogue = new Catalogue(data, base, specialUrl);
        Map<String, String> price = config.get("price");
        accounts = new Accounts(catalogue, Float.parseFloat(price.get("orderPrice")),
                Float.parseFloat(price.get("sendSongPrice")));
        catalogue.register(commands);
        accounts.register(commands);
    }

    public static void main(String[] args) throws Exception {
        MusicPlatformServer server = new MusicPlatformServer();
        server.verbose = true;
        server.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("Stand-in music platform server at " + server.serviceAddress() + ", Ctrl-C stops it");
    }

    /** Listens on daemon threads, as tests want. */
    public MusicPlatformServer startInBackground() throws IOException {
        start(SOCKET_READ_TIMEOUT, true);
        return this;
    }

    public String serviceAddress() {
        return base + servicePath.substring(1);
    }

    /** Billing commands deliver only while paid; otherwise they answer 1003. */
    public void setPaid(boolean paid) {
        accounts.paid = paid;
    }

    /** Sets the fileVersion the update XML offers; returns the one offered until now. */
    public synchronized String setUpdateVersion(String fileVersion) {
        return catalogue.data.update.put("fileVersion", fileVersion);
    }

    /** The last validation code sent to this receiver (there is no SMS gateway), or null. */
    public synchronized String lastCode(String receiver) {
        return accounts.lastCode(receiver);
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            if (session.getMethod() == Method.POST && session.getUri().equals(servicePath)) {
                return post(session);
            }
            if (session.getMethod() == Method.GET) {
                return get(session.getUri(), session.getParms());
            }
            return status(Response.Status.METHOD_NOT_ALLOWED);
        } catch (Exception e) {
            e.printStackTrace();
            return status(Response.Status.INTERNAL_ERROR);
        }
    }

    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        return false; // the client reads Content-Length
    }

    private Response post(IHTTPSession session) throws IOException {
        Map<String, String> headers = session.getHeaders();
        byte[] bytes = session.getInputStream().readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        JsonObject in;
        try {
            in = JsonParser.parseString(new String(bytes, UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return newFixedLengthResponse(Response.Status.OK, "application/json", Call.json("respCode", "1010").toString());
        }
        Call call = new Call(in, headers.get("range"));
        String respCode;
        synchronized (this) {
            respCode = handle(call);
        }
        String command = call.str("command");
        if (verbose) {
            System.out.println(command + " " + call.str("serialId") + " -> " + respCode);
        }
        if (call.body != null) {
            return ranged(call.body, call.range, command.endsWith("_LRC") ? "text/plain; charset=utf-8" : "audio/x-wav");
        }
        call.out.addProperty("respCode", respCode);
        call.out.addProperty("serialId", call.str("serialId"));
        // a file command that is refused answers an HTTP error, so the client saves no JSON as a file
        Response.Status status = !FILE_COMMANDS.contains(String.valueOf(command)) ? Response.Status.OK
                : Call.NO_DATA.equals(respCode) ? Response.Status.NOT_FOUND : Response.Status.FORBIDDEN;
        return newFixedLengthResponse(status, "application/json; charset=utf-8", call.out.toString());
    }

    private String handle(Call r) {
        String command = r.str("command");
        if (!SENDER.equals(r.str("sender"))) {
            return "002";
        }
        Function<Call, String> answer = commands.get(command);
        if (answer == null) {
            return "003";
        }
        if (!signed(command, r.str("timestamp"), r.str("serialId"), r.str("verifyData"))) {
            return "004";
        }
        if (!fresh(r.str("timestamp"))) {
            return "005";
        }
        if (Accounts.SESSION_COMMANDS.contains(command) && (r.user = accounts.session(r.str("sessionId"))) == null) {
            return "006";
        }
        return answer.apply(r);
    }

    private Response get(String path, Map<String, String> params) {
        if (path.equals(servicePath)) {
            return image(params);
        }
        if (path.equals(iconPath)) {
            return png(Media.png(72, 72, 0f, "icon"));
        }
        if (path.equals(specialPath)) {
            return special(params);
        }
        if (path.equals(updatePath)) {
            return update(params);
        }
        if (path.startsWith(imagePath)) {
            String logoPath = path.substring(imagePath.length());
            for (Catalogue.Item radio : catalogue.data.radioTypes) {
                if (logoPath.equals(radio.logoPath)) {
                    return png(Media.png(64, 64, 0.5f, radio.id));
                }
            }
        }
        return status(Response.Status.NOT_FOUND);
    }

    /** GET_IMG as TaskController.produceGetSongLogoUrl signs it: empty timestamp, serialId = id. */
    private Response image(Map<String, String> p) {
        String id = p.get("id");
        if (!SENDER.equals(p.get("sender")) || !"MP_COMMAND_GET_IMG".equals(p.get("command")) || id == null
                || !id.equals(p.get("serialId")) || !signed(p.get("command"), p.get("timestamp"), id, p.get("verifyData"))) {
            return status(Response.Status.FORBIDDEN);
        }
        int type;
        try {
            type = Integer.parseInt(p.get("type"));
        } catch (NumberFormatException e) {
            return status(Response.Status.BAD_REQUEST);
        }
        if (catalogue.imageOwner(type, id) == null) {
            return status(Response.Status.NOT_FOUND);
        }
        float hue = type * 0.13f;
        return png(type == 5 ? Media.png(160, 160, hue, id) : type == 7 ? Media.png(320, 120, hue, id) : Media.png(64, 64, hue, id));
    }

    /** The featured songs, or with songId the one song a share link names. */
    private Response special(Map<String, String> p) {
        Catalogue.Item special = catalogue.data.special;
        int language = p.containsKey("language") ? new Call(Call.json("language", p.get("language")), null).language() : 2;
        List<Catalogue.Item> songs = catalogue.songs(p.containsKey("songId") ? List.of(p.get("songId")) : List.of(special.songs));
        if (songs.isEmpty()) {
            return status(Response.Status.NOT_FOUND);
        }
        String title = p.containsKey("songId") ? songs.get(0).name(language) : special.name(language);
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(escape(title)).append("</title></head>\n<body><h1>").append(escape(title)).append("</h1>\n<ul>\n");
        for (Catalogue.Item s : songs) {
            html.append("<li>").append(escape(s.name(language))).append(" - ")
                    .append(escape(catalogue.singer(s.singer).name(language)))
                    .append(s.songPrice > 0 ? " (" + s.songPrice + ")" : " (free)").append("</li>\n");
        }
        return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", html.append("</ul></body></html>\n").toString());
    }

    /** The flat XML CheckUpdateTask parses, from the data file's update entry. */
    private Response update(Map<String, String> params) {
        for (String pair : updateQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!pair.isEmpty() && !(kv.length > 1 ? kv[1] : "").equals(params.get(kv[0]))) {
                return status(Response.Status.NOT_FOUND);
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>\n");
        for (Map.Entry<String, String> e : catalogue.data.update.entrySet()) {
            String value = e.getKey().equals("downloadUrl") ? base + e.getValue() : e.getValue();
            xml.append("  <").append(e.getKey()).append('>').append(escape(value)).append("</").append(e.getKey()).append(">\n");
        }
        return newFixedLengthResponse(Response.Status.OK, "text/xml; charset=utf-8", xml.append("</update>\n").toString());
    }

    /** The whole body (200), the part from a Range header (206), or 416 past the end. */
    private static Response ranged(byte[] body, String range, String mime) {
        Matcher m = RANGE.matcher(range == null ? "" : range.trim());
        Response r;
        if (m.matches() && Integer.parseInt(m.group(1)) >= body.length) {
            r = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, mime, "");
            r.addHeader("Content-Range", "bytes */" + body.length);
            return r;
        }
        int start = m.matches() ? Integer.parseInt(m.group(1)) : 0;
        int end = m.matches() && !m.group(2).isEmpty() ? Math.min(body.length - 1, Integer.parseInt(m.group(2))) : body.length - 1;
        if (m.matches() && end >= start) {
            r = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime,
                    new ByteArrayInputStream(body, start, end - start + 1), end - start + 1);
            r.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        } else {
            r = newFixedLengthResponse(Response.Status.OK, mime, new ByteArrayInputStream(body), body.length);
        }
        r.addHeader("Accept-Ranges", "bytes");
        return r;
    }

    private static Response png(byte[] png) {
        return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(png), png.length);
    }

    private static Response status(Response.Status status) {
        return newFixedLengthResponse(status, MIME_PLAINTEXT, status.getDescription());
    }

    /** VerifyDataUtils' rule: md5 hex of command + timestamp + serialId + KEY. */
    private static boolean signed(String command, String timestamp, String serialId, String verifyData) {
        return md5(command + timestamp + serialId + KEY).equalsIgnoreCase(String.valueOf(verifyData));
    }

    /** A local yyyyMMddHHmmss time within the window of now. */
    private static boolean fresh(String timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setLenient(false);
        try {
            return timestamp != null
                    && Math.abs(format.parse(timestamp).getTime() - System.currentTimeMillis()) <= TIMESTAMP_WINDOW_MILLIS;
        } catch (ParseException e) {
            return false;
        }
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Each element's attributes by element name, as the app's ConfigParser reads the file. */
    private static Map<String, Map<String, String>> readConfig() throws Exception {
        try (InputStream in = open("/assets/config.xml", "src/main/assets/config.xml")) {
            NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("*");
            Map<String, Map<String, String>> config = new HashMap<>();
            for (int i = 0; i < elements.getLength(); i++) {
                NamedNodeMap attributes = elements.item(i).getAttributes();
                Map<String, String> values = new HashMap<>();
                for (int j = 0; j < attributes.getLength(); j++) {
                    values.put(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
                }
                config.put(((Element) elements.item(i)).getTagName(), values);
            }
            return config;
        }
    }

    /** A class-path resource, or else the file in the source tree (run from the project root). */
    private static InputStream open(String resource, String path) throws IOException {
        InputStream in = MusicPlatformServer.class.getResourceAsStream(resource);
        return in != null ? in : new FileInputStream(path);
    }
}
