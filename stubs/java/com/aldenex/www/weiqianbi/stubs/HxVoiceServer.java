/*
 * Stand-in for the voice-chat server, which cannot be had. It listens on 127.0.0.1 at a port,
 * takes one password and streams a 16-bit PCM WAV file's samples in order to each linked client,
 * then answers that it has none; it counts the clients online. Its line protocol, which the
 * native client's stand-in (stubs/jni) speaks: PASS p -> OK | ERR text; USERS -> count;
 * PLAY n -> DATA k, then k little-endian samples | NONE; QUIT.
 */
package com.aldenex.www.weiqianbi.stubs;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class HxVoiceServer implements Closeable {
	private final ServerSocket server;
	private final String password;
	private final short[] samples;
	private final AtomicInteger online = new AtomicInteger();
	private final Thread accepter;

	public HxVoiceServer(int port, String password, File wav) throws IOException {
		this.password = password;
		samples = readWav(wav);
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		accepter = new Thread(this::accept, "HxVoiceServer");
		accepter.setDaemon(true);
		accepter.start();
	}

	/** The samples of a WAV file's data chunk. */
	public static short[] readWav(File wav) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		b.position(12);
		while (b.remaining() >= 8) {
			int id = b.getInt(), size = b.getInt();
			if (id == 0x61746164) { // "data"
				short[] data = new short[Math.min(size, b.remaining()) / 2];
				b.asShortBuffer().get(data);
				return data;
			}
			b.position(b.position() + size + (size & 1));
		}
		throw new IOException("no data chunk in " + wav);
	}

	public int getOnline() {
		return online.get();
	}

	@Override
	public void close() throws IOException {
		server.close();
		// The port is free only once the blocked accept has returned.
		try {
			accepter.join();
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				new Thread(() -> serve(client), "HxVoiceClient").start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket client) {
		boolean linked = false;
		int position = 0;
		try (Socket s = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			for (String line; (line = in.readLine()) != null && !line.equals("QUIT"); out.flush()) {
				if (!linked && line.startsWith("PASS ")) {
					linked = line.substring(5).equals(password);
					System.out.println("HxVoiceServer: " + (linked ? "linked, online " + online.incrementAndGet() : "wrong password"));
					out.writeBytes(linked ? "OK\n" : "ERR wrong password\n");
				} else if (!linked) {
					out.writeBytes("ERR not linked\n");
				} else if (line.equals("USERS")) {
					out.writeBytes(online.get() + "\n");
				} else if (line.startsWith("PLAY ")) {
					int count = Math.min(Integer.parseInt(line.substring(5)), samples.length - position);
					if (count <= 0) {
						out.writeBytes("NONE\n");
						continue;
					}
					out.writeBytes("DATA " + count + "\n");
					System.out.println("HxVoiceServer: samples " + position + " to " + (position + count));
					for (int end = position + count; position < end; position++)
						out.writeShort(Short.reverseBytes(samples[position]));
				} else {
					out.writeBytes("ERR unknown request\n");
				}
			}
		} catch (IOException | NumberFormatException e) {
			// the link is gone
		} finally {
			if (linked)
				System.out.println("HxVoiceServer: left, online " + online.decrementAndGet());
		}
	}
}
