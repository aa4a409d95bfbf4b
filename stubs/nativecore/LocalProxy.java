// Shared by the native core stand-ins (libXray, libv2ray, olcRTC): what they do in place of a
// real proxy core. It serves an HTTP proxy on 127.0.0.1 that connects straight to the target
// (CONNECT, or a plain request with an absolute URI), one thread per connection.
package nativecore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocalProxy {
  private final ServerSocket server;

  public LocalProxy(int port) throws IOException {
    server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    Thread acceptor = new Thread(this::acceptLoop, "local-proxy-" + port);
    acceptor.setDaemon(true);
    acceptor.start();
  }

  /** The port of the config's first inbound that listens on a port, or -1. */
  public static int inboundPort(String configJson) {
    try {
      JSONArray inbounds = new JSONObject(configJson).optJSONArray("inbounds");
      for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
        // An inbound of any protocol counts, and its port is served as HTTP, unlike a real core,
        // which serves each inbound's own protocol.
        int port = inbounds.getJSONObject(i).optInt("port", -1);
        if (port > 0) return port;
      }
    } catch (Exception e) {
      return -1;
    }
    return -1;
  }

  public int port() {
    return server.getLocalPort();
  }

  public void close() {
    try {
      server.close();
    } catch (IOException ignored) {
    }
  }

  private void acceptLoop() {
    while (!server.isClosed()) {
      try {
        Socket client = server.accept();
        Thread worker = new Thread(() -> serve(client));
        worker.setDaemon(true);
        worker.start();
      } catch (IOException e) {
        return;
      }
    }
  }

  private static void serve(Socket client) {
    try (Socket c = client) {
      InputStream in = c.getInputStream();
      String head = readHead(in);
      String[] requestLine = head.substring(0, head.indexOf("\r\n")).split(" ");
      if (requestLine[0].equals("CONNECT")) {
        String[] hostPort = requestLine[1].split(":");
        try (Socket upstream = new Socket(hostPort[0], Integer.parseInt(hostPort[1]))) {
          c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
          pipe(c, upstream);
        }
        return;
      }
      URI uri = URI.create(requestLine[1]);
      int port = uri.getPort() > 0 ? uri.getPort() : 80;
      String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
      if (uri.getRawQuery() != null) path += "?" + uri.getRawQuery();
      try (Socket upstream = new Socket(uri.getHost(), port)) {
        String rest = head.substring(head.indexOf("\r\n"));
        upstream.getOutputStream().write((requestLine[0] + " " + path + " " + requestLine[2] + rest).getBytes(StandardCharsets.ISO_8859_1));
        pipe(c, upstream);
      }
    } catch (Exception ignored) {
    }
  }

  private static String readHead(InputStream in) throws IOException {
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    int b;
    while ((b = in.read()) != -1) {
      head.write(b);
      byte[] bytes = head.toByteArray();
      int n = bytes.length;
      if (n >= 4 && bytes[n - 4] == '\r' && bytes[n - 3] == '\n' && bytes[n - 2] == '\r' && bytes[n - 1] == '\n') break;
    }
    return head.toString(StandardCharsets.ISO_8859_1.name());
  }

  private static void pipe(Socket client, Socket upstream) throws Exception {
    Thread up = new Thread(() -> copy(client, upstream));
    up.setDaemon(true);
    up.start();
    copy(upstream, client);
  }

  private static void copy(Socket from, Socket to) {
    try {
      InputStream in = from.getInputStream();
      OutputStream out = to.getOutputStream();
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
        out.flush();
      }
      to.shutdownOutput();
    } catch (IOException ignored) {
    }
  }
}
