package com.aldenex.www.weiqianbi;

import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.aldenex.www.weiqianbi.stubs.HxVoiceServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the playback tests share: the voice's samples, waiting, and a track that keeps what it gets. */
final class TestAudio {
	/**
	 * The path is relative to the working directory the tests run in.
	 */
	static final File WAV = new File("stubs/voice.wav");

	static short[] wav() throws IOException {
		return HxVoiceServer.readWav(WAV);
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms for up to about 10 s, then fails if still not done.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(done.getAsBoolean());
	}

	/** The test's own AudioTrack: keeps the first blocks of shorts and all bytes written to it. */
	static class Track extends AudioTrack {
		/**
		 * Playback threads add blocks while the test reads them. Keeping only 64 stops endless
		 * silence from using up memory.
		 */
		final List<short[]> blocks = Collections.synchronizedList(new ArrayList<short[]>());
		/**
		 * Byte writes come from the calling thread only, so these are not synchronized.
		 */
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final List<Integer> chunks = new ArrayList<>();

		Track() {
			// Stereo 16-bit at AudioHzShort, with a 1024-byte buffer.
			super(AudioManager.STREAM_MUSIC, AudioTools.AudioHzShort, AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, 1024, AudioTrack.MODE_STREAM);
		}

		@Override
		public int write(short[] data, int offset, int size) {
			if (blocks.size() < 64)
				blocks.add(Arrays.copyOfRange(data, offset, offset + size));
			return size;
		}

		@Override
		public int write(byte[] data, int offset, int size) {
			bytes.write(data, offset, size);
			chunks.add(size);
			return size;
		}

		/** The first n blocks, end to end, once they have come. */
		short[] played(int n) throws InterruptedException {
			await(() -> blocks.size() >= n);
			int length = 0;
			for (int i = 0; i < n; i++)
				length += blocks.get(i).length;
			short[] all = new short[length];
			// at moves past each block once it is copied, so blocks lie end to end.
			for (int i = 0, at = 0; i < n; at += blocks.get(i++).length)
				System.arraycopy(blocks.get(i), 0, all, at, blocks.get(i).length);
			return all;
		}
	}
}
