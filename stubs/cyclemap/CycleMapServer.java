/*
 * Stand-in for the cycle map web service and its map downloads, which can't be reached from here.
 * It answers from the files beside it (stations.xml, read at each request, and the placeholder
 * PDF maps sthlm.pdf and uppsala.pdf), checks the Auth headers of every services/ request, and
 * prints each damage report it is sent.
 *
 * Start: java stubs/cyclemap/CycleMapServer.java PORT [OPERATOR_ID OPERATOR_SECRET]
 */
package cyclemap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CycleMapServer {
  private static final Pattern MAP_FILE =
      Pattern.compile("/Uploads/CB_(STHLM|UPPSALA)_karta_cykelstationer_\\d+\\.pdf");
  private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
  private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

  private final Path dir;
  private final String operatorId;
  private final String operatorSecret;
  private HttpServer server;

  public CycleMapServer(Path dir, String operatorId, String operatorSecret) {
    this.dir = dir;
    this.operatorId = operatorId;
    this.operatorSecret = operatorSecret;
  }

  public static void main(String[] args) throws IOException {
    CycleMapServer server = new CycleMapServer(Path.of("stubs", "cyclemap"),
        args.length > 2 ? args[1] : "OPERATOR_ID_PLACEHOLDER",
        args.length > 2 ? args[2] : "OPERATOR_SECRET_PLACEHOLDER");
    System.out.println("cycle map stand-in on http://127.0.0.1:" + server.start(Integer.parseInt(args[0])));
  }

  /** Starts serving on 127.0.0.1 at the given port (0: a free one) and returns the port. */
  public int start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/services/", exchange -> {
      try {
        handleService(exchange);
      } catch (Exception e) {
        e.printStackTrace();
        send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
      }
    });
    server.createContext("/Uploads/", this::handleUpload);
    server.start();
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handleService(HttpExchange exchange) throws Exception {
    String path = exchange.getRequestURI().getPath();
    System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " (User-Agent: "
        + exchange.getRequestHeaders().getFirst("User-Agent") + ")");
    if (!authorized(exchange)) {
      send(exchange, 401, "text/plain", "bad Auth headers".getBytes(StandardCharsets.UTF_8));
    } else if (path.equals("/services/getracks")) {
      send(exchange, 200, "application/xml", Files.readAllBytes(dir.resolve("stations.xml")));
    } else if (path.equals("/services/getrack")) {
      byte[] station = findStation(parseForm(exchange.getRequestURI().getRawQuery()).get("rackId"));
      send(exchange, station == null ? 404 : 200, "application/xml", station == null ? new byte[0] : station);
    } else if (path.equals("/services/requestservice") && exchange.getRequestMethod().equals("POST")) {
      Map<String, String> report = readReport(exchange);
      System.out.println("service report: " + report);
      boolean complete = report.containsKey("problem") && report.containsKey("station")
          && report.containsKey("lock");
      send(exchange, complete ? 200 : 400, "text/plain",
          (complete ? "OK" : "problem, station and lock are needed").getBytes(StandardCharsets.UTF_8));
    } else {
      send(exchange, 404, "text/plain", new byte[0]);
    }
  }

  /** The hash must be SHA-256 of operator id, secret and request string, as a positive hex number. */
  private boolean authorized(HttpExchange exchange) throws NoSuchAlgorithmException {
    String operator = exchange.getRequestHeaders().getFirst("Auth-Operator");
    String requestString = exchange.getRequestHeaders().getFirst("Auth-String");
    String hash = exchange.getRequestHeaders().getFirst("Auth-Hash");
    if (!operatorId.equals(operator) || requestString == null) {
      return false;
    }
    MessageDigest sha = MessageDigest.getInstance("SHA-256");
    byte[] digest = sha.digest((operator + operatorSecret + requestString).getBytes(StandardCharsets.UTF_8));
    return new BigInteger(1, digest).toString(16).equals(hash);
  }

  /** The <station> element whose rack_id is the given id, or null. */
  private byte[] findStation(String rackId) throws Exception {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(dir.resolve("stations.xml").toFile());
    NodeList stations = doc.getElementsByTagName("station");
    for (int i = 0; i < stations.getLength(); i++) {
      Element station = (Element) stations.item(i);
      if (station.getElementsByTagName("rack_id").item(0).getTextContent().trim().equals(rackId)) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(station),
            new StreamResult(out));
        return out.toByteArray();
      }
    }
    return null;
  }

  /** The fields of a form or multipart body; a file part is given as its size in bytes. */
  private Map<String, String> readReport(HttpExchange exchange) throws IOException {
    String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
    byte[] body = exchange.getRequestBody().readAllBytes();
    Matcher boundary = BOUNDARY.matcher(type);
    if (!type.startsWith("multipart/") || !boundary.find()) {
      return parseForm(new String(body, StandardCharsets.UTF_8));
    }
    // Latin-1 keeps one char per byte, so part contents can be cut out as bytes again.
    String text = new String(body, StandardCharsets.ISO_8859_1);
    Map<String, String> fields = new LinkedHashMap<>();
    for (String part : text.split("--" + Pattern.quote(boundary.group(1)))) {
      int split = part.indexOf("\r\n\r\n");
      Matcher name = PART_NAME.matcher(split < 0 ? "" : part.substring(0, split));
      if (!name.find()) {
        continue;
      }
      byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
      fields.put(name.group(1), part.substring(0, split).contains("filename=")
          ? content.length + " bytes" : new String(content, StandardCharsets.UTF_8));
    }
    return fields;
  }

  private static Map<String, String> parseForm(String form) {
    Map<String, String> fields = new LinkedHashMap<>();
    for (String pair : form == null ? new String[0] : form.split("&")) {
      String[] nameValue = pair.split("=", 2);
      if (nameValue[0].length() > 0) {
        fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
            nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
      }
    }
    return fields;
  }

  private void handleUpload(HttpExchange exchange) throws IOException {
    Matcher file = MAP_FILE.matcher(exchange.getRequestURI().getPath());
    if (file.matches()) {
      String name = file.group(1).equals("STHLM") ? "sthlm.pdf" : "uppsala.pdf";
      send(exchange, 200, "application/pdf", Files.readAllBytes(dir.resolve(name)));
    } else {
      send(exchange, 404, "text/plain", new byte[0]);
    }
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
