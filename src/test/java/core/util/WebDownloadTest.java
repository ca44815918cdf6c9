package core.util;

import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A plain reply that the connection cuts short: the JDK's stream just ends early, so WebDownload
 * must notice (the master server's replies are plain).
 */
@RunWith(RobolectricTestRunner.class)
public class WebDownloadTest {
	@Test
	public void plainReplyCutShortThrows() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.sendResponseHeaders(200, 64);
				OutputStream out = ex.getResponseBody();
				out.write("10.0.0.7,start,26000,8,0,0,alice\n10.0.0.8,e1m1".getBytes("UTF-8"));
				out.flush();
				ex.close();
			}
		});
		server.start();
		try {
			new WebDownload("http://127.0.0.1:" + server.getAddress().getPort() + "/?game=quake&a=g").doGet();
			fail("a reply cut short was taken whole");
		} catch (IOException expected) {
		} finally {
			server.stop(0);
		}
	}
}
