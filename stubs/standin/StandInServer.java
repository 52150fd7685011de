/* Stand-in for the config, CDN and stats server the app lives on: it serves the files of a content
 * folder over plain HTTP on 127.0.0.1 (port chosen at start) and decodes the action logs uploaded
 * to /stats. In served .js files, {{HOST}} becomes url() and {{DAY+N}} / {{DAY-N}} the yyyy-MM-dd
 * date N days from today, so the sample config points at this server and its dates stay current.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class StandInServer {
    private static final Pattern DAY = Pattern.compile("\\{\\{DAY([+-][0-9]+)\\}\\}");

    /** Every request received, as path plus query, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** One map per /stats upload: its query parameters, with "data" holding the decoded action log. */
    public final List<Map<String, String>> uploads = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final Path root;
    private final HttpServer server;

    private StandInServer(File contentDir) throws IOException {
        root = contentDir.getCanonicalFile().toPath();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandInServer start(File contentDir) throws IOException {
        return new StandInServer(contentDir);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        int status = 200;
        byte[] body;
        try {
            body = path.equals("/stats") ? stats(exchange, query) : file(path);
            if(body == null) {
                status = 404;
                body = "Not found".getBytes(StandardCharsets.UTF_8);
            }
        } catch(Exception e) {
            status = 400;
            body = ("Bad request: " + e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try(OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The file at path; else, for a ".gz" path, the gzip of the file without ".gz". */
    private byte[] file(String path) throws IOException {
        Path file = resolve(path);
        if(file != null)
            return read(file);
        if(!path.endsWith(".gz"))
            return null;
        String plain = path.substring(0, path.length() - 3);
        file = resolve(plain);
        if(file == null)
            return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try(GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(read(file));
        }
        return bytes.toByteArray();
    }

    private Path resolve(String path) {
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        return (file.startsWith(root) && Files.isRegularFile(file)) ? file : null;
    }

    private byte[] read(Path file) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        if(!file.toString().endsWith(".js"))
            return bytes;
        String text = new String(bytes, StandardCharsets.UTF_8).replace("{{HOST}}", url());
        text = DAY.matcher(text).replaceAll(m -> LocalDate.now().plusDays(Long.parseLong(m.group(1))).toString());
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Parameters from the query; "data" is URL-decoded, Base64-decoded and gunzipped. */
    private byte[] stats(HttpExchange exchange, String query) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for(String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if(eq > 0)
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        if(params.get("data") == null)
            throw new IllegalArgumentException("no data parameter");
        byte[] zipped = Base64.getMimeDecoder().decode(params.get("data"));
        try(GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            params.put("data", new String(gzip.readAllBytes(), StandardCharsets.UTF_8));
        }
        uploads.add(params);
        System.out.println("StandInServer /stats cfg=" + params.get("cfg") + " log=" + params.get("data"));
        return "OK".getBytes(StandardCharsets.UTF_8);
    }
}
