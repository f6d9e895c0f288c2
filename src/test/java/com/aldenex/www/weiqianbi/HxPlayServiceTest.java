/*
 * Tests HxPlayService and HxPlayTimer under Robolectric against a local HxVoiceServer, which each
 * test opens with HxPlayConfig's port and password and closes afterwards. Some tests go through
 * the service's Play and stop and check its status, its AudioTrack and its ongoing notification.
 * Others drive an HxPlayTimer directly into a TestAudio.Track, which keeps the blocks written to
 * it. The server's online count and the timer's writes change on other threads, so checks on them
 * poll through TestAudio.await for up to about ten seconds.
 */
package com.aldenex.www.weiqianbi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioTrack;

import com.aldenex.www.weiqianbi.stubs.HxVoiceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class HxPlayServiceTest {
	/**
	 * The same HxPlayConfig instance supplies the port and password, so the server and the client
	 * link with matching values unless a test replaces the server.
	 */
	final HxPlayConfig cfg = HxPlayConfig.getConfig();
	HxVoiceServer server;
	HxPlayService service;

	@Before
	public void setUp() throws Exception {
		// The server is created before the service, so its port is already listening when a test
		// calls Play.
		server = new HxVoiceServer(cfg.getHxVoicePort(), cfg.getHxVoicePass(), TestAudio.WAV);
		service = Robolectric.buildService(HxPlayService.class).create().get();
	}

	@After
	public void tearDown() throws Exception {
		// The service is destroyed first so its link ends, then close joins the accept thread,
		// which frees the port for the next test's server.
		service.onDestroy();
		server.close();
	}

	ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void playBuildsTrackLinksAndPostsNotification() throws Exception {
		service.Play();
		assertEquals(HxPlayService.PlayStatusPlaying, service.getPlayStatus());
		AudioTrack track = service.trackplayer;
		assertEquals(48000, track.getSampleRate());
		assertEquals(2, track.getChannelCount());
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		// Linking is counted on the server's client thread, so the test polls for it rather than
		// reading it once.
		TestAudio.await(() -> server.getOnline() == 1);
		// Notification id 1 is the service's playing notification; it must be ongoing and must
		// open MainActivity.
		Notification notification = notifications().getNotification(1);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void timerWritesServerBlocksEveryPeriodThenSilence() throws Exception {
		// The block size and the period read below come from AudioTools after this init, so it
		// runs before the timer is built.
		AudioTools.init(1024);
		TestAudio.Track track = new TestAudio.Track();
		HxPlayTimer timer = new HxPlayTimer(track);
		long start = System.currentTimeMillis();
		timer.play();
		short[] played = track.played(3);
		// Three blocks span at least two periods: the first can come at once and each later one
		// waits a tick.
		assertTrue(System.currentTimeMillis() - start >= 2 * AudioTools.getTimer());
		timer.stop();
		// The kept blocks must equal the WAV's first three blocks of samples, so the timer writes
		// the server's samples in order, without gaps or repeats.
		assertArrayEquals(Arrays.copyOf(TestAudio.wav(), 3 * AudioTools.getDataSize()), played);
	}

	@Test
	public void refusedLinkLogsServersErrorAndPlaysNothing() throws Exception {
		server.close();
		// Replacing the server with one that expects another password makes the configured
		// password fail.
		server = new HxVoiceServer(cfg.getHxVoicePort(), "other", TestAudio.WAV);
		AudioTools.init(1024);
		TestAudio.Track track = new TestAudio.Track();
		HxPlayTimer timer = new HxPlayTimer(track);
		timer.play();
		// This is asserted straight after play, so the refusal is already known when play returns.
		assertFalse(timer.onConnection);
		assertTrue(ShadowLog.getLogsForTag("HxPlayTimer").stream()
				.anyMatch(log -> log.msg.equals("Connection Error: wrong password")));
		// The wait gives a running timer time to tick; the track must still be empty.
		Thread.sleep(600);
		assertTrue(track.blocks.isEmpty());

		service.Play();
		assertEquals(HxPlayService.PlayStatusMute, service.getPlayStatus());
		assertNull(notifications().getNotification(1));
	}

	@Test
	public void stopEndsVoiceAndLaterPlayStartsAgain() throws Exception {
		service.Play();
		// The track and the timer are taken before stop, so the checks below look at the ones that
		// were playing.
		AudioTrack track = service.trackplayer;
		HxPlayTimer timer = service.tp;
		TestAudio.await(() -> server.getOnline() == 1);
		service.stop();
		assertEquals(HxPlayService.PlayStatusMute, service.getPlayStatus());
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
		// STATE_UNINITIALIZED shows that stop released the track as well as stopping it.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
		assertNull(timer.ts);
		TestAudio.await(() -> server.getOnline() == 0);
		assertNull(notifications().getNotification(1));

		// A second Play after stop links again and posts the notification again.
		service.Play();
		assertEquals(HxPlayService.PlayStatusPlaying, service.getPlayStatus());
		TestAudio.await(() -> server.getOnline() == 1);
		assertNotNull(notifications().getNotification(1));
	}

	@Test
	public void stopWaitsForTheRunningTick() throws Exception {
		AudioTools.init(1024);
		AtomicBoolean writing = new AtomicBoolean();
		TestAudio.Track slow = new TestAudio.Track() {
			@Override
			public int write(short[] data, int offset, int size) {
				writing.set(true);
				try {
					// Each write lasts 300 ms, so stop is called while a tick is inside write.
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				writing.set(false);
				return size;
			}
		};
		HxPlayTimer timer = new HxPlayTimer(slow);
		timer.play();
		TestAudio.await(writing::get);
		timer.stop();
		// Stop must return only after the running write ends; if it returned at once, writing
		// would still be true here.
		assertFalse(writing.get());
	}
}
