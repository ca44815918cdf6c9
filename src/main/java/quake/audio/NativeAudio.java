package quake.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import quake.jni.Natives;

/**
 * Plays the engine's mixed sound: a thread takes it through Natives.PaintAudio
 * and writes it to an AudioTrack in the format the engine reported.
 */
public class NativeAudio {

	private static final String TAG = "NativeAudio";

	private static final Object mLock = new Object();
	private static AudioTrack mTrack;
	private static Thread mThread;
	private static boolean mPaused;
	private static boolean mQuit;

	/**
	 * Opens the track for the engine's format and starts the audio thread.
	 */
	public static void start(int speed, int channels, int bits) {
		synchronized (mLock) {
			if (mTrack != null) {
				Log.d(TAG, "Audio already started");
				return;
			}
			int chConfig = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
			int encoding = bits == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
			int size = AudioTrack.getMinBufferSize(speed, chConfig, encoding);
			Log.d(TAG, "Audio start speed=" + speed + " ch=" + channels + " bits=" + bits + " buffer=" + size);

			final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, speed, chConfig, encoding, size, AudioTrack.MODE_STREAM);
			final byte[] buf = new byte[size];
			mTrack = track;
			mPaused = false;
			mQuit = false;
			track.play();

			mThread = new Thread(new Runnable() {
				public void run() {
					while (waitWhilePaused()) {
						int n = Natives.PaintAudio(buf);
						if (n > 0)
							track.write(buf, 0, n);
					}
					Log.d(TAG, "Audio thread done");
				}
			}, TAG);
			mThread.start();
		}
	}

	/**
	 * Waits while paused.
	 * @return false once quit
	 */
	private static boolean waitWhilePaused() {
		synchronized (mLock) {
			while (mPaused && !mQuit) {
				try {
					mLock.wait();
				} catch (InterruptedException e) {
					return false;
				}
			}
			return !mQuit;
		}
	}

	/**
	 * Resumes the sound after stop().
	 */
	public static void start() {
		synchronized (mLock) {
			if (mTrack == null)
				return;
			Log.d(TAG, "Audio resume");
			mPaused = false;
			mTrack.play();
			mLock.notifyAll();
		}
	}

	/**
	 * Pauses the sound.
	 */
	public static void stop() {
		synchronized (mLock) {
			if (mTrack == null)
				return;
			Log.d(TAG, "Audio pause");
			mPaused = true;
			mTrack.pause();
		}
	}

	/**
	 * Ends the audio thread and frees the track.
	 */
	public static void quit() {
		Thread thread;
		AudioTrack track;
		synchronized (mLock) {
			if (mTrack == null)
				return;
			Log.d(TAG, "Audio quit");
			mQuit = true;
			mTrack.stop();
			mLock.notifyAll();
			thread = mThread;
			track = mTrack;
			mThread = null;
			mTrack = null;
		}
		try {
			thread.join();
		} catch (InterruptedException e) {
			Log.e(TAG, e.toString());
		}
		track.release();
	}
}
