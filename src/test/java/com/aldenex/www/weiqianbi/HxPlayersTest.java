/*
 * Tests the playback parts one at a time under Robolectric: HxPlayWaveFile reading a raw file, the
 * HxPlayData ring's read positions, HxPlayThread pulling from a local HxVoiceServer into the ring
 * while HxPlayASThread plays the ring, and HxPlayOneThread. Each part writes to a TestAudio.Track.
 * The test compares what the track kept with the source bytes or with the WAV's first samples.
 */
package com.aldenex.www.weiqianbi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.aldenex.www.weiqianbi.stubs.HxVoiceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HxPlayersTest {

	@Test
	public void waveFilePlaysInChunksAndReleasesTrackEitherWay() throws Exception {
		// Byte i holds i mod 256, so any lost, doubled or reordered byte changes the content.
		byte[] pcm = new byte[2500];
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = (byte) i;
		File file = File.createTempFile("voice", ".pcm");
		Files.write(file.toPath(), pcm);
		TestAudio.Track track = new TestAudio.Track();
		// With 2000 passed, the file goes out in 1000-byte writes, so 2500 bytes arrive as 1000,
		// 1000 and 500.
		new HxPlayWaveFile(file.getPath(), 0, track, 2000).run();
		assertArrayEquals(pcm, track.bytes.toByteArray());
		assertEquals(Arrays.asList(1000, 1000, 500), track.chunks);
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());

		TestAudio.Track unused = new TestAudio.Track();
		// When the file is missing, the failure is logged, nothing is written and the track is
		// still released.
		new HxPlayWaveFile(file.getPath() + ".missing", 0, unused, 2000).run();
		assertTrue(ShadowLog.getLogsForTag("HxPlayWaveFile").stream()
				.anyMatch(log -> log.msg.equals("Can't Found File" + file.getPath() + ".missing")));
		assertEquals(0, unused.bytes.size());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, unused.getState());
	}

	static short[] block(int value) {
		short[] block = new short[10];
		Arrays.fill(block, (short) value);
		return block;
	}

	@Test
	public void ringKeepsOrderAndItsEmptyFullAndWrapRules() {
		// The positions below run 0 to 9 and then wrap, so this ring holds ten blocks.
		HxPlayData ring = new HxPlayData(50);
		// -1 is the answer for an empty ring.
		assertEquals(-1, ring.getReadPosition());
		for (int i = 0; i < 10; i++)
			ring.setTSFinished(block(i));
		assertEquals(0, ring.getReadPosition());
		// Three blocks are freed, then three more are written into slots 0 to 2, so the ring is
		// full again with values 3 to 12.
		for (int i = 0; i < 3; i++)
			ring.setASFinished();
		for (int i = 10; i < 13; i++)
			ring.setTSFinished(block(i));
		// Reads then go 3 to 9 and wrap to 0, 1, 2. Each slot's first sample holds the value
		// written, 3 to 12, which shows FIFO order across the wrap.
		for (int i = 3; i < 13; i++) {
			int pos = ring.getReadPosition();
			assertEquals(i % 10, pos);
			assertEquals(i, ring.getData()[pos * ring.getBlockSize()]);
			ring.setASFinished();
		}
		assertEquals(-1, ring.getReadPosition());
	}

	@Test
	public void pullThreadFillsRingThatWriterThreadPlaysInOrder() throws Exception {
		// This server listens on 8080, not on HxPlayConfig's port.
		try (HxVoiceServer server = new HxVoiceServer(8080, "secret", TestAudio.WAV)) {
			HxPlayData ring = new HxPlayData(5000);
			TestAudio.Track direct = new TestAudio.Track(), fromRing = new TestAudio.Track();
			HxPlayThread pull = new HxPlayThread(direct, ring);
			HxPlayASThread writer = new HxPlayASThread(fromRing, ring);
			Thread pulling = new Thread(pull), writing = new Thread(writer);
			writing.start();
			pulling.start();
			short[] expected = Arrays.copyOf(TestAudio.wav(), 12 * ring.getBlockSize());
			// The pull thread's own track and the track fed from the ring must both get the same
			// first twelve blocks, in order.
			assertArrayEquals(expected, fromRing.played(12));
			assertArrayEquals(expected, direct.played(12));
			pull.stop();
			writer.stop();
			pulling.join(5000);
			writing.join(5000);
			// Stopping the writer releases its track, and stopping the pull thread ends its link
			// with the server.
			assertEquals(AudioTrack.STATE_UNINITIALIZED, fromRing.getState());
			TestAudio.await(() -> server.getOnline() == 0);
		}
	}

	@Test
	public void oneThreadPlaysBlocksThenSilenceUntilStopped() throws Exception {
		AudioTools.init(1024);
		try (HxVoiceServer server = new HxVoiceServer(9982, "secret", TestAudio.WAV)) {
			TestAudio.Track track = new TestAudio.Track();
			// The test starts the track itself, so the stopped state checked at the end shows that
			// HxPlayOneThread stopped it.
			track.play();
			HxPlayOneThread one = new HxPlayOneThread(track, 1024);
			Thread playing = new Thread(one);
			playing.start();
			short[] played = track.played(3);
			one.stop();
			playing.join(5000);
			// The three blocks must be the WAV's first three blocks of samples.
			assertArrayEquals(Arrays.copyOf(TestAudio.wav(), 3 * AudioTools.getDataSize()), played);
			assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
			TestAudio.await(() -> server.getOnline() == 0);
		}
	}
}
