// Stand-in for the report server that receives the session tracker's user infos: a small
// single-file program, run as `java stubs/ReportServer.java`. It listens on 127.0.0.1 at the port
// of the REPORT_URL meta-data in src/main/AndroidManifest.xml, keeps each record of a POSTed JSON
// array (appends it to reports.jsonl and prints it) and answers 200; a body that is no JSON array
// gets 400.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ReportServer {

    static final int PORT = 8765;
    static final String RECORD_FILE = "reports.jsonl";

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                List<String> records = "POST".equals(exchange.getRequestMethod()) ? elements(body) : null;
                if (records == null) {
                    exchange.sendResponseHeaders(400, -1);
                } else {
                    synchronized (ReportServer.class) {
                        try (Writer out = new FileWriter(RECORD_FILE, StandardCharsets.UTF_8, true)) {
                            for (String record : records) {
                                out.write(record + "\n");
                                System.out.println("record: " + record);
                            }
                        }
                    }
                    exchange.sendResponseHeaders(200, -1);
                }
                exchange.close();
            }
        });
        server.start();
        System.out.println("report server on http://127.0.0.1:" + PORT + ", records in " + RECORD_FILE);
    }

    // the elements of a JSON array, or null when the text is no JSON array
    static List<String> elements(String text) {
        String body = text.trim();
        if (!body.startsWith("[") || !body.endsWith("]")) {
            return null;
        }
        List<String> elements = new ArrayList<>();
        int depth = 0;
        int start = 1;
        boolean inString = false;
        for (int k = 0; k < body.length(); k++) {
            char ch = body.charAt(k);
            if (inString) {
                if (ch == '\\') {
                    k++;
                } else if (ch == '"') {
                    inString = false;
                }
            } else if (ch == '"') {
                inString = true;
            } else if (ch == '[' || ch == '{') {
                depth++;
            } else if (ch == ']' || ch == '}') {
                depth--;
                if (depth < 0 || (depth == 0 && k != body.length() - 1)) {
                    return null;
                }
            } else if (ch == ',' && depth == 1) {
                elements.add(body.substring(start, k).trim());
                start = k + 1;
            }
        }
        String last = body.substring(start, body.length() - 1).trim();
        if (depth != 0 || inString || (last.isEmpty() && !elements.isEmpty()) || elements.contains("")) {
            return null;
        }
        if (!last.isEmpty()) {
            elements.add(last);
        }
        return elements;
    }
}
