/*
 * A plain stand-in for the vehicle, not the vehicle itself: it lets the app's link run on this machine.
 * On 127.0.0.1 it takes the app's TCP link and decodes its frames (AA AA, the payload with each AA, 55 or A5
 * byte led by A5, a byte-sum checksum escaped alike, 55 55) into 16-byte messages: id (4, low byte first),
 * data (8), len, ch, format, type (1 for a remote frame). It keeps the last data sent to each id, answers a
 * data frame with the same frame and a remote frame with a data frame of that id carrying what it holds
 * (zeros at first), and prints each message. It also prints each datagram that reaches UDP 48899.
 *
 * Run: java stubs/VehicleStub.java [port]   (port 8899 by default)
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VehicleStub implements Closeable {
	public static final int DISCOVERY_PORT = 48899;
	private static final int HEAD = 0xAA, TAIL = 0x55, CTRL = 0xA5;
	
	/** Each message received, 16 bytes, in the order it came. */
	public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
	/** Each datagram received on the discovery port. */
	public final List<String> datagrams = Collections.synchronizedList(new ArrayList<String>());
	
	private final Map<Integer, byte[]> held = new HashMap<Integer, byte[]>();
	private final List<Socket> links = Collections.synchronizedList(new ArrayList<Socket>());
	private final ServerSocket server;
	private final DatagramSocket discovery;
	
	public VehicleStub(int port) throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		server = new ServerSocket(port, 50, loopback);
		discovery = new DatagramSocket(DISCOVERY_PORT, loopback);
		new Thread(this::accept, "vehicle link").start();
		new Thread(this::listen, "vehicle discovery").start();
	}
	
	public static void main(String[] args) throws IOException {
		VehicleStub stub = new VehicleStub(args.length > 0 ? Integer.parseInt(args[0]) : 8899);
		System.out.println("vehicle stub on 127.0.0.1:" + stub.getPort() + ", discovery on UDP " + DISCOVERY_PORT);
	}
	
	public int getPort() {
		return server.getLocalPort();
	}
	
	@Override
	public void close() throws IOException {
		server.close();
		discovery.close();
		synchronized (links) {
			for (Socket link : links) {
				link.close();
			}
		}
	}
	
	private void accept() {
		try {
			while (true) {
				Socket link = server.accept();
				links.add(link);
				new Thread(() -> serve(link), "vehicle link " + link.getPort()).start();
			}
		} catch (IOException e) {
			// closed
		}
	}
	
	private void serve(Socket link) {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		boolean inFrame = false, escaped = false;
		int last = -1;
		try (InputStream in = link.getInputStream(); OutputStream out = link.getOutputStream()) {
			for (int b; (b = in.read()) >= 0; last = b) {
				if (escaped) {
					frame.write(b);
					escaped = false;
					b = -1;			// an escaped byte pairs with nothing
				} else if (b == HEAD && last == HEAD) {
					frame.reset();
					inFrame = true;
					b = -1;
				} else if (inFrame && b == CTRL) {
					escaped = true;
				} else if (inFrame && b == TAIL && last == TAIL) {
					inFrame = false;
					answer(frame.toByteArray(), out);
				} else if (inFrame && b != TAIL && b != HEAD) {
					frame.write(b);
				}
			}
		} catch (IOException e) {
			// link closed
		}
	}
	
	/** frame: the unescaped payload and its checksum. */
	private void answer(byte[] frame, OutputStream out) throws IOException {
		int size = frame.length - 1;
		byte sum = 0;
		for (int i = 0; i < size; i++) {
			sum += frame[i];
		}
		if (size != 16 || sum != frame[size]) {
			System.out.println("dropped a frame: " + (size != 16 ? size + " bytes" : "bad checksum"));
			return;
		}
		byte[] msg = Arrays.copyOf(frame, 16);
		received.add(msg);
		int id = (msg[0] & 0xff) | (msg[1] & 0xff) << 8 | (msg[2] & 0xff) << 16 | (msg[3] & 0xff) << 24;
		boolean remote = msg[15] == 1;
		StringBuilder data = new StringBuilder();
		for (int i = 4; i < 12; i++) {
			data.append(String.format(" %02X", msg[i]));
		}
		System.out.printf("%s frame id 0x%X data%s%n", remote ? "remote" : "data", id, data);
		
		byte[] reply = msg.clone();
		synchronized (held) {
			if (remote) {
				System.arraycopy(held.getOrDefault(id, new byte[8]), 0, reply, 4, 8);
				reply[15] = 0;
			} else {
				held.put(id, Arrays.copyOfRange(msg, 4, 12));
			}
		}
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		wire.write(HEAD);
		wire.write(HEAD);
		sum = 0;
		for (byte b : reply) {
			sum += b;
			escape(wire, b);
		}
		escape(wire, sum);
		wire.write(TAIL);
		wire.write(TAIL);
		out.write(wire.toByteArray());
	}
	
	private static void escape(ByteArrayOutputStream wire, byte b) {
		int value = b & 0xff;
		if (value == HEAD || value == TAIL || value == CTRL) {
			wire.write(CTRL);
		}
		wire.write(value);
	}
	
	private void listen() {
		byte[] buf = new byte[512];
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				discovery.receive(packet);
				String text = new String(buf, 0, packet.getLength(), StandardCharsets.US_ASCII);
				datagrams.add(text);
				System.out.println("discovery datagram from " + packet.getAddress().getHostAddress() + ": " + text);
			}
		} catch (IOException e) {
			// closed
		}
	}
}
