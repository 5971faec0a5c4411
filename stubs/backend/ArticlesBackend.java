package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the articles backend (http://articles-backend.example/backend/api/v1/getArticles.php),
 * which can't be had here. It answers getArticles.php from a JSON data file, one article per line,
 * read anew on each request:
 *   lastId=L&limit=N[&Category=C]   the N newest articles with welbeliaID above L (of category C)
 *   startId=S&limit=N[&Category=C]  the N articles just below S (a CategoryID when C is given)
 * newest first. The app reaches it through the JVM's proxy setting (http.proxyHost/http.proxyPort).
 * On its own: java -cp target/classes backend.ArticlesBackend PORT [DATA_FILE]
 */
public class ArticlesBackend implements HttpHandler {

    public static final String PATH = "/backend/api/v1/getArticles.php";

    private final HttpServer server;
    private final File data;

    public ArticlesBackend(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static int field(String article, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\\d+)").matcher(article);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        int limit = Integer.parseInt(query.getOrDefault("limit", "5"));
        String category = query.get("Category");

        List<String> articles = new ArrayList<>();
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.startsWith("{")) {
                articles.add(line.endsWith(",") ? line.substring(0, line.length() - 1) : line);
            }
        }
        articles.sort(Collections.reverseOrder(Comparator.comparingInt(a -> field(a, "welbeliaID"))));

        List<String> answer = new ArrayList<>();
        for (String article : articles) {
            if (answer.size() == limit) {
                break;
            }
            if (category != null && field(article, "Category") != Integer.parseInt(category)) {
                continue;
            }
            boolean wanted = query.containsKey("lastId")
                    ? field(article, "welbeliaID") > Integer.parseInt(query.get("lastId"))
                    : field(article, category != null ? "CategoryID" : "welbeliaID")
                            < Integer.parseInt(query.get("startId"));
            if (wanted) {
                answer.add(article);
            }
        }

        byte[] body = ("[" + String.join(",\n", answer) + "]").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 1 ? args[1] : "stubs/backend/articles.json");
        ArticlesBackend backend = new ArticlesBackend(Integer.parseInt(args[0]), data);
        System.out.println("Articles backend stand-in on 127.0.0.1:" + backend.getPort() + PATH + " serving " + data);
    }
}
