package quake.jni;

/**
 * Java side of the engine's JNI interface (library QuakeActivity.QUAKE_LIB).
 * The engine calls the static On* methods back, which hand on to the listener.
 */
public class Natives {

	/**
	 * Engine events, implemented by the game view.
	 */
	public static interface EventListener {
		void OnSysQuit();

		void OnInitVideo(int w, int h);

		void OnInitAudio(int playSpeed, int nchannels, int nbits, int nsamples);

		void OnMessage(String txt);

		void OnSwapBuffers();

		void OnSysError(String txt);
	}

	private static EventListener listener;

	public static void setListener(EventListener l) {
		listener = l;
	}

	// ---- Native methods ---------
	public static native void QuakeMain(String[] argv);

	public static native void RenderFrame();

	public static native void keyPress(int key);

	public static native void keyRelease(int key);

	public static native void mouseLook(int deltaX, int deltaY);

	public static native void mouseMove(int deltaX, int deltaY);

	public static native void sendCommand(String command);

	public static native void SysQuit();

	/**
	 * Fills buf with the engine's mixed sound.
	 * @return the number of bytes filled
	 */
	public static native int PaintAudio(byte[] buf);

	// ---- Called by the engine ---------
	public static void OnSysQuit() {
		listener.OnSysQuit();
	}

	public static void OnInitVideo(int w, int h) {
		listener.OnInitVideo(w, h);
	}

	public static void OnInitAudio(int playSpeed, int nchannels, int nbits, int nsamples) {
		listener.OnInitAudio(playSpeed, nchannels, nbits, nsamples);
	}

	public static void OnMessage(String txt) {
		listener.OnMessage(txt);
	}

	public static void OnSwapBuffers() {
		listener.OnSwapBuffers();
	}

	public static void OnSysError(String txt) {
		listener.OnSysError(txt);
	}
}
