// Stands in for the app's FAQ server, which is not available: serves the FAQ list of each language
// it holds as JSON at GET /faq/<language> (app.faqs.FaqRepository reads it), and an empty list for
// any other language. Run: java -cp target/classes faqserver.FaqServer [port] (default 8087).
package faqserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class FaqServer {

    /** Questions and answers by language, each pair a question and its answer. */
    private static final Map<String, String[][]> FAQS = Map.of(
            "en", new String[][]{
                    {"How do I make a pattern from a picture?",
                            "Open Create pattern, pick a picture, choose the floss firm and the number of colours."},
                    {"Where are my removed patterns?",
                            "In the basket of My patterns, when the basket is switched on in Settings."},
                    {"How much floss do I need?",
                            "The calculators count the length of floss for a number of crosses."}},
            "ru", new String[][]{
                    {"Как сделать схему из картинки?",
                            "Откройте «Создать схему», выберите картинку, фирму мулине и число цветов."},
                    {"Где удалённые схемы?",
                            "В корзине раздела «Мои схемы», если корзина включена в настройках."},
                    {"Сколько нужно мулине?",
                            "Калькуляторы считают длину нити для числа крестиков."}});

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8087);
        System.out.println("FAQ server on http://localhost:" + server.getAddress().getPort() + "/faq");
    }

    /** Starts serving on [port] (0: a free one) and returns the running server. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/faq/", exchange -> {
            String language = exchange.getRequestURI().getPath().substring("/faq/".length());
            byte[] body = toJson(FAQS.getOrDefault(language, new String[0][])).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static String toJson(String[][] faqs) {
        StringBuilder json = new StringBuilder("[");
        for (String[] faq : faqs) {
            if (json.length() > 1) json.append(',');
            json.append("{\"question\":").append(quote(faq[0])).append(",\"answer\":").append(quote(faq[1])).append('}');
        }
        return json.append(']').toString();
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
