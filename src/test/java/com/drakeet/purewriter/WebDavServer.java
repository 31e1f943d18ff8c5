/*
 * Serves a small in-memory WebDAV collection on a free local port, so tests can run the backup
 * client against real HTTP. Every request is recorded in requests and must carry one fixed
 * Authorization value before anything else is looked at. MKCOL turns on collection, PUT and DELETE
 * edit files by path, and PROPFIND lists the collection only once MKCOL has been seen. Tests call
 * url(), send their requests, read files and requests, then call stop().
 */
package com.drakeet.purewriter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/** A WebDAV collection on 127.0.0.1 for the tests: PROPFIND, MKCOL, PUT and DELETE, basic auth. */
final class WebDavServer {

  /**
   * Keyed by request path and sorted, so a depth-1 listing comes out in path order; each value is
   * the time of the PUT that stored it.
   */
  final Map<String, Date> files = new TreeMap<>();
  final List<String> requests = new ArrayList<>();
  /**
   * Set by any authorized MKCOL, whatever its path; until then a PROPFIND on the collection gets
   * 404.
   */
  boolean collection;
  private final HttpServer server;

  WebDavServer() throws IOException {
    // Port 0 lets the system choose a free port, which url() reads back from the bound address.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/dav/";
  }

  void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    // Recorded before the auth check, so rejected requests show up here too.
    requests.add(method + " " + path);
    // A PUT body is read to the end and thrown away; only its path and arrival time are kept.
    drain(exchange.getRequestBody());
    int status;
    String body = "";
    // Only this exact header value passes; a missing or different one gets 401, whatever the
    // method.
    if (!"Basic dTpw".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      status = 401;
    } else if (method.equals("MKCOL")) {
      collection = true;
      status = 201;
    } else if (method.equals("PUT")) {
      files.put(path, new Date());
      status = 201;
    } else if (method.equals("DELETE")) {
      // 204 when the path was stored and 404 otherwise, so a second DELETE of the same path gets
      // 404.
      status = files.remove(path) != null ? 204 : 404;
    } else if (method.equals("PROPFIND") && collection && path.equals("/dav/PureWriter/")) {
      status = 207;
      StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><d:multistatus xmlns:d=\"DAV:\">");
      // The collection itself is always the first entry, dated at the epoch.
      response(xml, path, new Date(0));
      // Without a Depth of 1, for example the Depth 0 that exists() sends, only the collection
      // entry is returned.
      if ("1".equals(exchange.getRequestHeaders().getFirst("Depth"))) {
        for (Map.Entry<String, Date> file : files.entrySet()) response(xml, file.getKey(), file.getValue());
      }
      body = xml.append("</d:multistatus>").toString();
    } else {
      status = 404;
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    // A length of -1 tells HttpServer there is no body, which holds for every status but 207.
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private static void response(StringBuilder xml, String href, Date modified) {
    // Produces RFC 1123 style dates in GMT; new Date(0) becomes "Thu, 01 Jan 1970 00:00:00 GMT".
    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    xml.append("<d:response><d:href>").append(href).append("</d:href><d:propstat><d:prop><d:getlastmodified>")
        .append(format.format(modified)).append("</d:getlastmodified></d:prop></d:propstat></d:response>");
  }

  private static void drain(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
  }
}
