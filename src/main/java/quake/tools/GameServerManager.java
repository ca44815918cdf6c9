/*
 * Publishes, withdraws and lists network games through HTTP GET requests to one query endpoint.
 * The "a" parameter picks the action: p publishes, u unpublishes and g gets the list. A game
 * travels as a comma-separated line built by ServerGame.pack and parsed back in get. Every request
 * is skipped while the shared enabled flag is false. The post variants run the blocking calls on a
 * new thread, and postPublish can first remove earlier entries for the same host.
 */
package quake.tools;

import android.util.Log;

import core.util.WebDownload;

import java.util.ArrayList;

public class GameServerManager
{
	public static final String GAME_DEMONKING = "dk";
	public static final String GAME_QUAKE     = "quake";
	public static final String GAME_BLOOD     = "blood";
	
	/**
	 * A global switch checked by publish, unpublishAll and get. While it is false they return
	 * false or null without any network access.
	 */
	public static boolean enabled = false;
	
	private static final String TAG = "GameServerManager";
	
	// The query endpoint, read on every request: the zarena.master.url system property, or the
	// public server by default.
	private static String endPoint()
	{
		return System.getProperty("zarena.master.url", "http://gameservers.example/cgi-bin/og.pl");
	}
	
	public static boolean publish(String game, ServerGame sg)
	{
		return publish(game, sg.pack());		
	}
	
	public static void postPublish(final String gameName, final ServerGame sg, final boolean unpublishPrevious)
	{
		Thread t = new Thread ( new Runnable() {
			
			@Override
			public void run()
			{
				// Runs on the same thread before publish, so old entries for this IP are removed
				// before the new one is added.
				if (unpublishPrevious)
					unpublishAll(gameName, sg.ip);			
				
				publish(gameName, sg);
			}
		});
		
		t.start();
	}
	
	private static boolean publish(String game, String info)
	{
		boolean res = false;
		
		if (!enabled)
			return false;
		
		String u = endPoint() + "?game=" + game + "&a=p&i=" + info;
		
		try
		{							
			WebDownload wd = new WebDownload(u);
			wd.setNoCache(true);
			
			String resp = wd.doGet();
			wd.close();
			
			// Counts as success only when the reply contains "OK"; a null reply or an exception
			// leaves the result false.
			if (resp != null && resp.contains("OK")) res = true;					
		}		
		catch(Exception e)
		{
			Log.e(TAG, "Publish Error: " + e.toString());
		}
				
		return res;
	}
	
	public static boolean unpublishAll(final String gameName, final String host)
	{
		boolean result = false;
		if (!enabled)
			return false;
		
		if (host == null)
		{
			Log.e(TAG, "Unpublish: invalid (NULL) target host");
			return false;
		}
		
		String u = endPoint() + "?game=" + gameName + "&a=u&i=" + host;
		
		try
		{							
			WebDownload wd = new WebDownload(u);
			wd.setNoCache(true);
			// The 2-second connect and read timeouts are set only on this first request; the
			// repeated requests below set no timeouts.
			wd.setConnectTimeout(2000);
			wd.setReadTimeout(2000);
			
			String resp = wd.doGet();
			wd.close();
			Log.d(TAG, "Unpublish:" + gameName + " Resp:" + resp + " u:" + u);
			// An "ERROR" reply stops early. Any other reply, including null, falls through to the
			// repeat loop.
			if (resp != null && resp.contains("ERROR"))
			{
				Log.e(TAG, "Unpublish faled:" + resp);
				return false;
			}
			
			// Allows at most five more requests. The check sees retry values 0 through 4 and
			// proceeds, then breaks at 5, which bounds the loop even if the server keeps answering
			// "OK".
			int MAX_LOOPS = 5;
			int retry = 0;		
			
			// Keep unpublishing while the server still reports removed entries
			while(resp!=null && resp.contains("OK"))
			{
				if (retry++ >= MAX_LOOPS)
					break;
				
				wd = new WebDownload(u);
				wd.setNoCache(true);
				resp = wd.doGet();
				wd.close(); 
			}							
			result = true;
		}		
		catch(Exception e)
		{
			Log.e(TAG, "UnPublish Error: " + e.toString());
		}				
		
		return result;
	}
	
	
	public static void postUnpublishAll(final String gameName, final String host)
	{
		Thread t = new Thread ( new Runnable() {
			
			@Override
			public void run()
			{
				unpublishAll(gameName, host);
			}
		});
		
		t.start();
	}
	
	public static ArrayList<ServerGame> get(String game)
	{
		if (!enabled)
			return null;
		
		// Carries no i parameter. The reply is read as newline-separated packed lines.
		String u = endPoint() + "?game=" + game + "&a=g";
		ArrayList<ServerGame> sg = new ArrayList<ServerGame>();
		
		try
		{							
			WebDownload wd = new WebDownload(u);
			wd.setNoCache(true);
			
			String res = wd.doGet();
			wd.close();
			
			if (res==null || res.length()==0)
			{
				Log.w(TAG, "No server games found for game:" + game + " U:" + u);
				return null;
			}
			
			String[] lines = res.split("\\n");
			
			for(int i = 0; i < lines.length; i++)
			{
				String[] fields = lines[i].split(",");
				
				// Lines with fewer than six fields are skipped; an optional seventh field holds
				// the owner.
				if (fields.length < 6) continue;
				
				// The IP later becomes part of a console command, so entries whose first field
				// holds a semicolon, quote, whitespace or control character are dropped.
				if (!isConsoleArgument(fields[0])) continue;
				
				ServerGame g = new ServerGame();
				
				g.ip = fields[0];
				g.map = fields[1];
				// A non-numeric port, client count or skill throws NumberFormatException. The
				// catch below then returns null, so one malformed line discards the whole list.
				g.port = Integer.parseInt(fields[2]);
				g.maxClients = Integer.parseInt(fields[3]);
				// Only the exact text "1" means coop.
				g.coop = fields[4].equals("1");
				g.skill = Integer.parseInt(fields[5]);
				g.owner = fields.length < 7 ? "Unknown" : fields[6];
				
				sg.add(g);
			}
		}		
		catch(Exception e)
		{
			Log.e(TAG,"Get ServerGames:" + e.toString());
			return null;
		}
		
		return sg;
	}
	
	/**
	 * Rejects empty strings and any character that could end, split or quote a console argument.
	 */
	private static boolean isConsoleArgument(String s)
	{
		if (s == null || s.length() == 0)
			return false;
		
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == ';' || c == '"' || Character.isWhitespace(c) || Character.isISOControl(c))
				return false;
		}
		return true;
	}
	
	public static void dump(ArrayList<ServerGame> games)
	{
		String str = "";
		for(ServerGame game : games)
		{
			// Builds one line per game using toString, which leaves out the owner.
			str += game.toString() + "\n";
		}
		
		Log.d(TAG, "Server Games:\n" + str);
	}
	
	public static class ServerGame
	{
		public String ip;
		public String map;
		public int port;
		public int maxClients;
		public boolean coop;
		public int skill;
		public String owner;
		
		public ServerGame() {}
		
		public ServerGame(String ip, String map, int port, int maxClients, boolean coop, int skill, String owner)
		{
			this.ip = ip;
			this.map = map;
			this.port = port;
			this.maxClients = maxClients;
			this.coop = coop;
			this.skill = skill;
			this.owner = owner;
		}
		
		@Override
		public String toString()
		{
			return 	"[" + ip + ":" + port + ", m:" + map + 
						" MaxCli:" + maxClients + 
						" Coop:"   + coop + 
						" S:" 	   + skill + 
						 "]";
		}
		
		public String pack()
		{
			// The field order matches the indices that get reads, so packed output parses back. A
			// null owner is written as the text "null".
			return ip + "," + map + "," + port + "," + maxClients + "," + (coop ? "1" : "0") + "," + skill + "," + owner;
		}
	}
}
