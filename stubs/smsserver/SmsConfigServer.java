/*
 * Stand-in for the operator's SMS-config server (sms/uptcmd.php): a small HTTP server on
 * 127.0.0.1 that answers GET /sms/uptcmd.php with the SMS command text, which the game's
 * SmsConfigLoader downloads (JAD key SmsHost = 127.0.0.1:8765).
 * Run: java -cp <classes> smsserver.SmsConfigServer [port] [text]
 * A test: SmsConfigServer server = SmsConfigServer.start(port, text); ... server.stop();
 */
package smsserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers every request under PATH on the loopback address, whatever its method or query, with
 * status 200 and the same fixed text; start binds and launches the server, getPort gives the bound
 * port, and stop ends it at once.
 */
public class SmsConfigServer implements HttpHandler {
	public static final int DEFAULT_PORT = 8765;
	public static final String PATH = "/sms/uptcmd.php";
	public static final String DEFAULT_TEXT = "10660000 X875";

	private final HttpServer server;
	private final String text;

	private SmsConfigServer(HttpServer server, String text) {
		this.server = server;
		this.text = text;
	}

	/** Starts serving text on 127.0.0.1:port (0 picks a free port; see getPort()). */
	public static SmsConfigServer start(int port, String text) throws IOException {
		HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		SmsConfigServer smsServer = new SmsConfigServer(httpServer, text);
		httpServer.createContext(PATH, smsServer);
		httpServer.start();
		return smsServer;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		byte[] body = text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		String text = args.length > 1 ? args[1] : DEFAULT_TEXT;
		SmsConfigServer smsServer = start(port, text);
		System.out.println("SMS-config server on 127.0.0.1:" + smsServer.getPort() + PATH);
	}
}
