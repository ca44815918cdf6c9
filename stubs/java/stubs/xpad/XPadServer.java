/*
 * Stand-in for the XPad server, the program that relays an XBox pad to the game over TCP (the
 * server XPadClient connects to). It listens on 127.0.0.1 only, takes one client at a time (a new
 * client replaces the old one) and sends it each line it reads on standard input, unchanged, in
 * XPadClient's line protocol: "P A" / "R A" press and release a button, "T 0 0.5 -0.2" moves
 * stick 0 (left) or 1 (right). A line waits until a client is connected; the end of standard
 * input closes the server, and with it the client's connection.
 * Run: java -cp target/classes stubs.xpad.XPadServer <port>
 * and connect the app to 127.0.0.1:<port> (Options > External controller > XBox gamepad).
 */
package stubs.xpad;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class XPadServer
{
	private final ServerSocket server;
	private Socket client;
	
	public static void main(String[] args) throws IOException, InterruptedException
	{
		XPadServer s = new XPadServer(Integer.parseInt(args[0]));
		System.out.println("XPad server on 127.0.0.1:" + s.getPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null)
			s.send(line);
		s.close();
	}
	
	/** Listens on 127.0.0.1; port 0 picks a free port. */
	public XPadServer(int port) throws IOException
	{
		server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			public void run() { acceptClients(); }
		}, "XPadServer");
		t.setDaemon(true);
		t.start();
	}
	
	public int getPort()
	{
		return server.getLocalPort();
	}
	
	/** Waits for a client, then sends it the line; false if it could not be written. */
	public synchronized boolean send(String line) throws InterruptedException
	{
		while (client == null && !server.isClosed())
			wait();
		if (client == null)
			return false;
		try
		{
			OutputStream out = client.getOutputStream();
			out.write((line + "\n").getBytes("UTF-8"));
			out.flush();
			return true;
		}
		catch (IOException e)
		{
			System.err.println("Client gone, line dropped: " + line);
			closeClient();
			return false;
		}
	}
	
	public synchronized void close() throws IOException
	{
		server.close();
		closeClient();
		notifyAll();
	}
	
	private void acceptClients()
	{
		while (!server.isClosed())
		{
			try
			{
				Socket c = server.accept();
				synchronized (this)
				{
					closeClient();
					client = c;
					System.out.println("Client " + c.getRemoteSocketAddress() + " connected");
					notifyAll();
				}
			}
			catch (IOException e)
			{
				// accept ends when the server closes
			}
		}
	}
	
	private void closeClient()
	{
		if (client != null)
		{
			try { client.close(); } catch (IOException e) {}
			client = null;
		}
	}
}
