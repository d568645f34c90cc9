// Stands in for the backend that fileUpload posts to, which can't be had here. JDK classes only:
// java stubs/UploadServer.java PORT DIR
// Listens on 127.0.0.1, saves each file part of a multipart/form-data POST into DIR under its file
// name and answers with the files and form fields it received. A missing or empty token gets 401.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {
  public static void main(String[] args) throws IOException {
    Path dir = Files.createDirectories(Paths.get(args[1]));
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", exchange -> {
      try {
        handle(exchange, dir);
      } catch (Exception e) {
        answer(exchange, 400, "{\"code\":400,\"msg\":" + quote(String.valueOf(e)) + "}");
      }
    });
    server.start();
    System.out.println("UploadServer on http://127.0.0.1:" + args[0] + "/, saving into " + dir.toAbsolutePath());
  }

  static void handle(HttpExchange exchange, Path dir) throws IOException {
    String token = exchange.getRequestHeaders().getFirst("token");
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    if (token == null || token.isEmpty()) {
      answer(exchange, 401, "{\"code\":401,\"msg\":\"token required\"}");
      return;
    }
    if (!"POST".equals(exchange.getRequestMethod()) || type == null || !type.startsWith("multipart/form-data")) {
      answer(exchange, 400, "{\"code\":400,\"msg\":\"multipart/form-data POST required\"}");
      return;
    }
    String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
    // ISO-8859-1 maps every byte to one char, so the parts' bytes survive the split unchanged.
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    StringBuilder files = new StringBuilder();
    StringBuilder fields = new StringBuilder();
    for (String part : body.split(Pattern.quote(boundary))) {
      int split = part.indexOf("\r\n\r\n");
      if (split < 0) {
        continue; // the preamble and the closing "--"
      }
      String head = new String(part.substring(0, split).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
      byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
      String fileName = param(head, "filename");
      if (fileName != null) {
        Files.write(dir.resolve(Paths.get(fileName).getFileName().toString()), content);
        files.append(files.length() == 0 ? "" : ",")
                .append("{\"name\":").append(quote(fileName)).append(",\"size\":").append(content.length).append('}');
      } else {
        fields.append(fields.length() == 0 ? "" : ",")
                .append(quote(param(head, "name"))).append(':').append(quote(new String(content, StandardCharsets.UTF_8)));
      }
    }
    answer(exchange, 200, "{\"code\":200,\"msg\":\"ok\",\"data\":{\"files\":[" + files + "],\"fields\":{" + fields + "}}}");
  }

  static String param(String head, String key) {
    Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
    return m.find() ? m.group(1) : null;
  }

  static String quote(String s) {
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n") + "\"";
  }

  static void answer(HttpExchange exchange, int code, String json) throws IOException {
    System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code + " " + json);
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
