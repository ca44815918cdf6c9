/*
 * Stand-in for the public master server that lists network games (the endpoint GameServerManager
 * queries). It keeps the games per game name in memory, on 127.0.0.1 only, and answers the same
 * GET queries: ?game=<name>&a=p&i=<packed line> adds the line and answers OK; a=u&i=<address>
 * removes the games whose address (first field) is i and answers OK when it removed one, NONE
 * otherwise; a=g answers the game's lines, one a line. Anything else answers ERROR.
 * Run: java -cp target/classes stubs.master.MasterServer <port>
 * and point the app at it with -Dzarena.master.url=http://127.0.0.1:<port>/
 */
package stubs.master;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MasterServer implements HttpHandler
{
	private final Map<String, List<String>> games = new HashMap<String, List<String>>();
	
	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Master server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
	
	/** Starts a server with an empty list on 127.0.0.1; port 0 picks a free port. */
	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new MasterServer());
		server.start();
		return server;
	}
	
	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String game = q.get("game");
		String a = q.get("a");
		String i = q.get("i");
		String reply;
		
		synchronized (games)
		{
			List<String> list = games.get(game);
			if (list == null && game != null)
			{
				list = new ArrayList<String>();
				games.put(game, list);
			}
			
			if (game == null || a == null)
				reply = "ERROR missing game or action";
			else if (a.equals("p") && i != null)
			{
				list.add(i);
				reply = "OK";
			}
			else if (a.equals("u") && i != null)
			{
				boolean removed = false;
				for (Iterator<String> it = list.iterator(); it.hasNext(); )
				{
					if (it.next().split(",")[0].equals(i))
					{
						it.remove();
						removed = true;
					}
				}
				reply = removed ? "OK" : "NONE";
			}
			else if (a.equals("g"))
			{
				StringBuilder sb = new StringBuilder();
				for (String line : list)
					sb.append(line).append('\n');
				reply = sb.toString();
			}
			else
				reply = "ERROR bad request";
		}
		
		System.out.println(ex.getRequestMethod() + " game=" + game + " a=" + a + " i=" + i + " -> " + reply.trim());
		byte[] body = reply.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		// -1: no body (0 would mean a chunked reply)
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
	
	private static Map<String, String> query(String raw) throws IOException
	{
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null)
			return q;
		
		for (String pair : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				// a '+' stays a '+': the client encodes only what a URL can't carry
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), "UTF-8"));
		}
		return q;
	}
}
