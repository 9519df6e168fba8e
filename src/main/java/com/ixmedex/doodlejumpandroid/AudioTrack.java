package com.ixmedex.doodlejumpandroid;

import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * A music track streamed from a 16-bit PCM WAV asset into an android.media.AudioTrack in stream
 * mode. play, stop, pause, resume, setVolume and destroy come from the UI thread; run() is called
 * over and over by AudioTrackManager's thread and writes the next chunk while the track plays.
 * isActive() tells that thread whether it has work, so it waits instead of spinning.
 */
public class AudioTrack {

	enum State { Stopped, Playing, Paused, Destroyed }

	private static final int CHUNK_SIZE = 8192;

	private final String mFilename;
	private InputStream mStream;
	private android.media.AudioTrack mTrack;

	// From the WAV header.
	private int mChannels;
	private int mSampleRate;
	private int mDataOffset;
	private int mDataSize;

	private final byte[] mChunk = new byte[CHUNK_SIZE];
	private int mDataRead; // bytes of the data chunk read since the last rewind
	private int mFrameSize;
	private int mBufferFrames;

	// Frames written since play or resume, and when that was: run() keeps the writes no further
	// ahead of the playback than the track's buffer.
	private long mWrittenFrames;
	private long mStartNanos;

	private volatile State mState = State.Stopped;
	private boolean mLoop;

	public AudioTrack(String filename) {
		mFilename = filename;
		try {
			mStream = openAsset();
			mDataOffset = readWaveHeader(mStream);

			int channelConfig = (mChannels == 1) ? AudioFormat.CHANNEL_OUT_MONO
					: AudioFormat.CHANNEL_OUT_STEREO;
			int bufferSize = android.media.AudioTrack.getMinBufferSize(mSampleRate, channelConfig,
					AudioFormat.ENCODING_PCM_16BIT);
			bufferSize = Math.max(bufferSize, CHUNK_SIZE * 2);
			mFrameSize = 2 * mChannels;
			mBufferFrames = bufferSize / mFrameSize;

			mTrack = new android.media.AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate,
					channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
					android.media.AudioTrack.MODE_STREAM);
		} catch (Exception e) {
			// The track stays silent: play does nothing and the manager keeps it until deleted.
			Log.e("AudioTrack", "Cannot open " + filename + ": " + e);
			closeStream();
			mTrack = null;
		}
	}

	private InputStream openAsset() throws IOException {
		return ((AssetManager) NotificationCenter.getAssetManager()).open(mFilename);
	}

	/**
	 * Reads the RIFF header up to the start of the data chunk: sets mChannels, mSampleRate and
	 * mDataSize and returns the offset of the first sample. Chunks other than "fmt " and "data"
	 * are skipped.
	 */
	private int readWaveHeader(InputStream in) throws IOException {
		byte[] header = new byte[12];
		readFully(in, header, 12);
		if (!"RIFF".equals(new String(header, 0, 4, "US-ASCII"))
				|| !"WAVE".equals(new String(header, 8, 4, "US-ASCII")))
			throw new IOException("not a RIFF WAVE file");

		int offset = 12;
		boolean hasFormat = false;
		byte[] chunkHeader = new byte[8];
		while (true) {
			readFully(in, chunkHeader, 8);
			offset += 8;
			String id = new String(chunkHeader, 0, 4, "US-ASCII");
			int size = readInt(chunkHeader, 4);

			if (id.equals("data")) {
				if (!hasFormat)
					throw new IOException("data chunk before fmt chunk");
				// A size of -1 (0xFFFFFFFF) is written by recorders that don't know it: read to the end.
				mDataSize = size < 0 ? Integer.MAX_VALUE : size;
				return offset;
			}

			// Chunks are padded to an even size.
			int padded = size + (size & 1);
			if (id.equals("fmt ")) {
				byte[] format = new byte[padded];
				readFully(in, format, padded);
				int audioFormat = readShort(format, 0);
				mChannels = readShort(format, 2);
				mSampleRate = readInt(format, 4);
				int bitsPerSample = readShort(format, 14);
				if (audioFormat != 1 || bitsPerSample != 16 || mChannels < 1 || mChannels > 2)
					throw new IOException("not 16-bit PCM, mono or stereo");
				hasFormat = true;
			} else {
				skipFully(in, padded);
			}
			offset += padded;
		}
	}

	private static int readShort(byte[] b, int at) {
		return (b[at] & 0xFF) | ((b[at + 1] & 0xFF) << 8);
	}

	private static int readInt(byte[] b, int at) {
		return readShort(b, at) | (readShort(b, at + 2) << 16);
	}

	private static void readFully(InputStream in, byte[] b, int length) throws IOException {
		int done = 0;
		while (done < length) {
			int n = in.read(b, done, length - done);
			if (n < 0)
				throw new IOException("unexpected end of file");
			done += n;
		}
	}

	private static void skipFully(InputStream in, long length) throws IOException {
		while (length > 0) {
			long n = in.skip(length);
			if (n <= 0) {
				if (in.read() < 0)
					throw new IOException("unexpected end of file");
				n = 1;
			}
			length -= n;
		}
	}

	// Back to the first sample: the asset is opened again and the header skipped.
	private void rewind() throws IOException {
		closeStream();
		mStream = openAsset();
		skipFully(mStream, mDataOffset);
		mDataRead = 0;
	}

	private void closeStream() {
		if (mStream != null) {
			try {
				mStream.close();
			} catch (IOException e) {
			}
			mStream = null;
		}
	}

	// The next chunk of samples, rewinding at the end of the data when looping; 0 at the end.
	private int readChunk() throws IOException {
		if (mDataRead >= mDataSize && mLoop)
			rewind();
		int length = Math.min(CHUNK_SIZE, mDataSize - mDataRead);
		length -= length % mFrameSize;
		if (length <= 0)
			return 0;
		int n = mStream.read(mChunk, 0, length);
		if (n < 0) {
			// The file is shorter than its header says: the data ends here.
			mDataSize = mDataRead;
			return mLoop && mDataSize > 0 ? readChunk() : 0;
		}
		n -= n % mFrameSize;
		mDataRead += n;
		return n;
	}

	/**
	 * Called by AudioTrackManager's thread. Writes the next chunk while playing and stops at the
	 * end of a track that doesn't loop. True once the track is destroyed and leaves the list.
	 */
	public boolean run() {
		android.media.AudioTrack track;
		int length;
		synchronized (this) {
			if (mState == State.Destroyed)
				return true;
			if (mState != State.Playing)
				return false;
			try {
				length = readChunk();
			} catch (IOException e) {
				Log.e("AudioTrack", "Cannot read " + mFilename + ": " + e);
				length = 0;
			}
			if (length == 0) {
				// Stream mode plays out what has been written before stopping.
				mTrack.stop();
				mState = State.Stopped;
				try {
					rewind();
				} catch (IOException e) {
				}
				return false;
			}
			track = mTrack;
		}

		// Outside the lock: a blocking write may wait for room while the UI thread pauses or
		// stops the track.
		int written = track.write(mChunk, 0, length);
		if (written > 0)
			pace(written / mFrameSize);
		return false;
	}

	// A write that returns at once may not run ahead of playback by more than the buffer.
	private void pace(int frames) {
		long sleepMillis;
		synchronized (this) {
			mWrittenFrames += frames;
			long playedFrames = (System.nanoTime() - mStartNanos) * mSampleRate / 1000000000L;
			sleepMillis = (mWrittenFrames - playedFrames - mBufferFrames) * 1000L / mSampleRate;
		}
		if (sleepMillis > 0) {
			try {
				Thread.sleep(sleepMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void restartClock() {
		mWrittenFrames = 0;
		mStartNanos = System.nanoTime();
	}

	public boolean isActive() {
		return mState == State.Playing;
	}

	// Plays from the first sample, also when already playing or paused.
	public synchronized void play(float volume, boolean loop) {
		if (mTrack == null || mState == State.Destroyed)
			return;
		try {
			if (mState != State.Stopped)
				halt();
			rewind();
		} catch (IOException e) {
			Log.e("AudioTrack", "Cannot read " + mFilename + ": " + e);
			return;
		}
		mLoop = loop;
		setVolume(volume);
		mTrack.play();
		restartClock();
		mState = State.Playing;
	}

	// Silences at once and drops what was written but not played.
	private void halt() {
		mTrack.pause();
		mTrack.flush();
		mTrack.stop();
	}

	public synchronized void stop() {
		if (mState != State.Playing && mState != State.Paused)
			return;
		halt();
		mState = State.Stopped;
		try {
			rewind();
		} catch (IOException e) {
		}
	}

	public synchronized void pause() {
		if (mState != State.Playing)
			return;
		mTrack.pause();
		mState = State.Paused;
	}

	public synchronized void resume() {
		if (mState != State.Paused)
			return;
		mTrack.play();
		restartClock();
		mState = State.Playing;
	}

	public synchronized void setVolume(float volume) {
		if (mTrack == null || mState == State.Destroyed)
			return;
		mTrack.setStereoVolume(volume, volume);
	}

	public synchronized void destroy() {
		if (mTrack != null && mState != State.Destroyed)
			mTrack.release();
		closeStream();
		mState = State.Destroyed;
	}
}
