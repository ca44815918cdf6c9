package core.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

/**
 * A blocking HTTP GET over HttpURLConnection. The reply body comes back as a String or is written
 * to a stream, gunzipped when asked. A reply outside 2xx, a failed connection or a body cut short
 * throws an IOException.
 */
public class WebDownload {
	private static final String TAG = "WebDownload";
	private static final int BUFFER_SIZE = 16 * 1024;
	// progress is reported once per this many bytes written, and once at the end
	private static final int REPORT_STEP = 64 * 1024;

	private final String mUrl;
	private HttpURLConnection mConnection;
	private boolean mNoCache = false;
	private int mConnectTimeout = -1;
	private int mReadTimeout = -1;
	private DownloadListener mListener;

	public WebDownload(String url) {
		mUrl = encode(url);
	}

	// Callers build query strings from plain text (player names, scoped addresses such as
	// fe80::1%wlan0). As Android's HTTP stack does, the bytes a URL can't carry travel
	// percent-encoded: controls, spaces, non-ASCII, "<>\^`{|} and a '%' that starts no escape.
	private static String encode(String url) {
		byte[] b = url.getBytes(Charset.forName("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xff;
			boolean badEscape = c == '%' && (i + 2 >= b.length
					|| Character.digit(b[i + 1], 16) < 0 || Character.digit(b[i + 2], 16) < 0);
			if (c <= ' ' || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0 || badEscape)
				sb.append(String.format("%%%02X", c));
			else
				sb.append((char) c);
		}
		return sb.toString();
	}

	public void setNoCache(boolean noCache) {
		mNoCache = noCache;
	}

	public void setConnectTimeout(int ms) {
		mConnectTimeout = ms;
	}

	public void setReadTimeout(int ms) {
		mReadTimeout = ms;
	}

	public void setListener(DownloadListener listener) {
		mListener = listener;
	}

	// Returns the reply body as text.
	public String doGet() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doGet(out, false);
		return out.toString("UTF-8");
	}

	// Writes the reply body to out (gunzipped when asked), reporting size and progress to the
	// listener. out is closed when done, whether or not the download succeeded.
	public void doGet(OutputStream out, boolean gunzip) throws IOException {
		InputStream in = null;
		try {
			int total = connect();
			if (mListener != null)
				mListener.onDownloadSize(total);

			in = mConnection.getInputStream();
			if (gunzip)
				in = new GZIPInputStream(in, BUFFER_SIZE);

			byte[] buf = new byte[BUFFER_SIZE];
			int n, current = 0, reported = 0;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				current += n;
				if (mListener != null && current - reported >= REPORT_STEP) {
					mListener.onDownload(current, total);
					reported = current;
				}
			}
			// a gzip stream cut short fails in GZIPInputStream; a plain one is checked here
			if (!gunzip && total > 0 && current < total)
				throw new IOException("Connection closed after " + current + " of " + total + " bytes");

			if (mListener != null)
				mListener.onDownload(current, total);
		} catch (IOException e) {
			close();
			throw e;
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) { }
			}
			out.close();
		}
	}

	// Opens the connection and checks the reply code; returns the body length, 0 when unknown.
	private int connect() throws IOException {
		Log.d(TAG, "GET " + mUrl);
		mConnection = (HttpURLConnection) new URL(mUrl).openConnection();
		if (mConnectTimeout >= 0)
			mConnection.setConnectTimeout(mConnectTimeout);
		if (mReadTimeout >= 0)
			mConnection.setReadTimeout(mReadTimeout);
		if (mNoCache) {
			mConnection.setUseCaches(false);
			mConnection.setRequestProperty("Cache-Control", "no-cache");
			mConnection.setRequestProperty("Pragma", "no-cache");
		}

		int code = mConnection.getResponseCode();
		if (code < 200 || code > 299)
			throw new IOException("HTTP " + code + " " + mConnection.getResponseMessage() + " for " + mUrl);

		return Math.max(mConnection.getContentLength(), 0);
	}

	public void close() {
		if (mConnection != null) {
			mConnection.disconnect();
			mConnection = null;
		}
	}

	public static interface DownloadListener {
		void onDownloadSize(int total);
		void onDownload(int current, int total);
	}
}
