/*
 * Stand-in for the game's online ranking server (the duel / points menu, BattleUi's network part):
 * a small HTTP server on 127.0.0.1 that keeps the uploaded player names and scores in memory and
 * answers from them (JAD key RankHost = 127.0.0.1:8767). Every request is a POST whose UTF-8 body
 * holds lines separated by '\n'; every answer is UTF-8 text.
 *   /login  body: name (empty = new player)  answer: the player's name (a new player gets "侠客N")
 *   /upload body: name, score                answer: a message with the stored score and the rank
 *   /list   body: name                       answer: one "name score" line per other player, best first
 *   /points body: name                       answer: a message with the player's score and rank
 * Run: java -cp <classes> rankserver.RankServer [port]
 * A test: RankServer server = RankServer.start(port); ... server.stop();
 */
package rankserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class RankServer implements HttpHandler {
	public static final int DEFAULT_PORT = 8767;

	private final HttpServer server;
	/** Player names in the order they logged in; scores holds each one's score at the same index. */
	private final Vector names = new Vector();
	private final Vector scores = new Vector();

	private RankServer(HttpServer server) {
		this.server = server;
	}

	/** Starts serving on 127.0.0.1:port (0 picks a free port; see getPort()). */
	public static RankServer start(int port) throws IOException {
		HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		RankServer rankServer = new RankServer(httpServer);
		httpServer.createContext("/", rankServer);
		httpServer.start();
		return rankServer;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			buffer.write(b);
		}
		String[] lines = (buffer.toString("UTF-8") + "\n\n").split("\n", -1);
		String answer = answer(exchange.getRequestURI().getPath(), lines[0].trim(), lines[1].trim());
		int status = answer == null ? 404 : 200;
		byte[] body = (answer == null ? "" : answer).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The answer to one request, or null for an unknown path. */
	public synchronized String answer(String path, String name, String value) {
		String answer = null;
		if (path.equals("/login")) {
			if (name.length() == 0) {
				name = "侠客" + (names.size() + 1);
			}
			indexOf(name);
			answer = name;
		} else if (path.equals("/upload")) {
			int index = indexOf(name);
			scores.setElementAt(Integer.valueOf(Integer.parseInt(value)), index);
			answer = "积分上传成功\n" + name + "：积分" + value + "，排名第" + rank(index) + "名";
		} else if (path.equals("/list")) {
			StringBuffer list = new StringBuffer();
			boolean[] listed = new boolean[names.size()];
			for (int n = 0; n < names.size(); n++) {
				int best = -1;
				for (int i = 0; i < names.size(); i++) {
					if (!listed[i] && (best < 0 || score(i) > score(best))) {
						best = i;
					}
				}
				listed[best] = true;
				if (!names.elementAt(best).equals(name)) {
					list.append(names.elementAt(best)).append(' ').append(score(best)).append('\n');
				}
			}
			answer = list.toString();
		} else if (path.equals("/points")) {
			int index = indexOf(name);
			answer = name + "：积分" + score(index) + "\n排名第" + rank(index) + "名，共" + names.size() + "名";
		}
		return answer;
	}

	/** Index of a player, adding the name with score 0 when it is new. */
	private int indexOf(String name) {
		int index = names.indexOf(name);
		if (index < 0) {
			names.addElement(name);
			scores.addElement(Integer.valueOf(0));
			index = names.size() - 1;
		}
		return index;
	}

	private int score(int index) {
		return ((Integer) scores.elementAt(index)).intValue();
	}

	/** 1 + the number of players with a higher score. */
	private int rank(int index) {
		int rank = 1;
		for (int i = 0; i < scores.size(); i++) {
			if (score(i) > score(index)) {
				rank++;
			}
		}
		return rank;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		RankServer rankServer = start(port);
		System.out.println("Ranking server on 127.0.0.1:" + rankServer.getPort());
	}
}
