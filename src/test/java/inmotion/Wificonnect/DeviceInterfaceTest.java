package inmotion.Wificonnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.VehicleStub;

/**
 * The link as the app starts it: connected to the vehicle stand-in, or to a bare socket where the bytes matter.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInterfaceTest {
	/** id 0x0A00AA, data 55 A5 01 02 03 04 05 DB, len 8, ch 5: every marker byte escaped, the checksum A5 too. */
	private static final byte[] WIRE = bytes(0xAA, 0xAA, 0xA5, 0xAA, 0x00, 0x0A, 0x00, 0xA5, 0x55, 0xA5, 0xA5,
			0x01, 0x02, 0x03, 0x04, 0x05, 0xDB, 0x08, 0x05, 0x00, 0x00, 0xA5, 0xA5, 0x55, 0x55);
	private static VehicleStub vehicle;
	private final DeviceInterface link = DeviceInterface.getInstance();
	
	@BeforeClass
	public static void startVehicle() throws Exception {
		vehicle = new VehicleStub(0);
		System.setProperty("inmotion.device.port", String.valueOf(vehicle.getPort()));
	}
	
	@AfterClass
	public static void stopVehicle() throws Exception {
		vehicle.close();
	}
	
	@Test
	public void framesEscapedBytesAndChecksumBothWaysDroppingABadChecksum() throws Exception {
		// Backlog 1 on loopback is enough for the single connection this test makes.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			link.connectDevice("127.0.0.1", String.valueOf(server.getLocalPort()));
			Socket car = server.accept();
			car.setSoTimeout(2000);
			int port = link.CreateRxPort();
			long txBytes = link.getTxByteCount(), txPackages = link.getTxPackageCount();
			long rxBytes = link.getRxByteCount(), rxPackages = link.getRxPackageCount();
			
			CAN_msg msg = new CAN_msg();
			msg.id = 0x0A00AA;
			msg.data = bytes(0x55, 0xA5, 1, 2, 3, 4, 5, 0xDB);
			msg.len = 8;
			msg.ch = 5;
			assertTrue(link.WriteCANMsg(msg));
			byte[] sent = new byte[WIRE.length];
			// One read may return fewer bytes than asked, so it loops until the whole frame is in.
			for (int read = 0; read < sent.length; ) {
				read += car.getInputStream().read(sent, read, sent.length - read);
			}
			assertArrayEquals(WIRE, sent);
			assertEquals(txBytes + WIRE.length, link.getTxByteCount());
			assertEquals(txPackages + 1, link.getTxPackageCount());
			
			// Drops WIRE's last byte and puts an unescaped checksum 01 followed by the 55 55 tail
			// in place of the escaped checksum, giving a whole frame that fails its checksum.
			byte[] badChecksum = Arrays.copyOf(WIRE, WIRE.length - 1);
			badChecksum[WIRE.length - 4] = 0x01;
			badChecksum[WIRE.length - 3] = 0x55;
			badChecksum[WIRE.length - 2] = 0x55;
			OutputStream out = car.getOutputStream();
			out.write(badChecksum);
			// The good frame goes out in two writes 100 ms apart, so the link must keep its
			// parsing state from one read to the next.
			out.write(WIRE, 0, 9);
			out.flush();
			Thread.sleep(100);
			out.write(WIRE, 9, WIRE.length - 9);
			out.flush();
			CAN_msg received = link.ReadCANMsg(port, 1000);
			// Equal bytes show that unescaping restored every marker byte of id and data.
			assertArrayEquals(msg.getBytes(), received.getBytes());
			// Nothing else arrives within 200 ms: the bad-checksum frame yielded no message.
			assertNull(link.ReadCANMsg(port, 200));
			assertEquals(rxPackages + 1, link.getRxPackageCount());
			// The byte count includes the dropped frame; the package count covers only the
			// accepted one.
			assertEquals(rxBytes + badChecksum.length + WIRE.length, link.getRxByteCount());
		}
	}
	
	@Test
	public void reconnectClosesTheOldLinkFirstAndCloseOrAHangUpEndsIt() throws Exception {
		// Backlog 2 holds both connections that the two connectDevice calls make.
		try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			String port = String.valueOf(server.getLocalPort());
			link.connectDevice("127.0.0.1", port);
			Socket first = server.accept();
			link.connectDevice("127.0.0.1", port);
			Socket second = server.accept();
			first.setSoTimeout(2000);
			// End of stream on the first socket shows that the second connectDevice closed the old
			// link before opening the new one.
			assertEquals(-1, first.getInputStream().read());
			assertTrue(link.isConnected());
			
			// After close, isConnected is false, writes return false, and the server side sees end
			// of stream.
			link.close();
			assertFalse(link.isConnected());
			assertFalse(link.WriteCANMsg(new CAN_msg()));
			second.setSoTimeout(2000);
			assertEquals(-1, second.getInputStream().read());
			
			link.connectDevice("127.0.0.1", port);
			// The server hanging up at once must end the receive thread and leave the link
			// unconnected; the loop waits up to 40 × 50 ms for that.
			server.accept().close();
			for (int tries = 0; tries < 40 && receiving(); tries++) {
				Thread.sleep(50);
			}
			assertFalse(receiving());
			assertFalse(link.isConnected());
		}
	}
	
	/**
	 * 130 echoes into ports holding 128 leave ids 3 to 130, so the oldest read is 130 − 128 + 1 =
	 * 3. The port created during the first handler delivery misses id 1, gets 2 to 130 (129
	 * messages), and so also keeps 3 onward. The handler itself sees all 130 because its messages
	 * are not capped.
	 */
	@Test
	public void everyPortGetsEveryMessageKeepingTheNewest128() throws Exception {
		final List<Integer> handled = new ArrayList<Integer>();
		final List<Integer> createdWhileDelivering = new ArrayList<Integer>();
		int plain = link.CreateRxPort();
		int withHandler = link.CreateRxPort(new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				// Creating a port from inside delivery checks that the port list tolerates being
				// changed while the link is handing out a message.
				if (createdWhileDelivering.isEmpty()) {
					createdWhileDelivering.add(link.CreateRxPort());
				}
				return super.sendMessageAtTime(msg, uptimeMillis);
			}
			
			@Override
			public void handleMessage(Message msg) {
				handled.add(new CAN_msg((byte[]) msg.obj).id);
			}
		});
		long rxPackages = link.getRxPackageCount();
		for (int id = 1; id <= 130; id++) {
			CAN_msg msg = new CAN_msg();
			msg.id = id;
			assertTrue(link.WriteCANMsg(msg));
		}
		// Waits up to 50 × 50 ms for all 130 echoes to be counted before reading.
		for (int tries = 0; tries < 50 && link.getRxPackageCount() < rxPackages + 130; tries++) {
			Thread.sleep(50);
		}
		
		// A port with a handler still queues its messages as well as posting them.
		assertEquals(3, link.ReadCANMsg(plain, 100).id);
		assertEquals(3, link.ReadCANMsg(withHandler, 100).id);
		assertEquals(3, link.ReadCANMsg(createdWhileDelivering.get(0), 100).id);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(130, handled.size());
	}
	
	@Test
	public void requestsWaitForTheReplyWhoseLow24BitsMatch() {
		int port = link.CreateRxPort();
		CAN_msg set = message(0x0B0001, 7);
		assertEquals(7, link.RequestCANMsg(port, set, 1000).data[0]);
		CAN_msg held = link.RequestCANMsg(port, 0x0B0001, 1000);
		assertEquals(DeviceInterface.CAN_FRAME.DATA_FRAME, held.type);
		assertEquals(7, held.data[0]);
		
		// the other id's echo comes before the reply to the request
		link.WriteCANMsg(message(0x0B0002, 9));
		// Only the low 24 bits of the reply id are compared, so 0x7F0B0002 matches the echo of
		// 0x0B0002 carrying 9.
		assertEquals(9, link.RequestCANMsg(port, 0x0B0001, 0x7F0B0002, 1000).data[0]);
		link.WriteCANMsg(message(0x0B0003, 11));
		assertEquals(11, link.RequestCANMsg(port, set, 0x0B0003, 1000).data[0]);
		
		// No frame with id 0x0B0009 ever comes back, so the request gives null after its 200 ms
		// timeout.
		assertNull(link.RequestCANMsg(port, 0x0B0001, 0x0B0009, 200));
	}
	
	@Test
	public void discoveryReachesTheSetAddress() throws Exception {
		DeviceInterface.sendDiscoveryMsg();
		for (int tries = 0; tries < 40 && vehicle.datagrams.isEmpty(); tries++) {
			Thread.sleep(50);
		}
		assertEquals(Arrays.asList("HF-A11ASSISTHREAD"), vehicle.datagrams);
	}
	
	/**
	 * Looks for a live thread whose class name ends in $RxThread, the link's receive thread.
	 */
	private static boolean receiving() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().endsWith("$RxThread")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A data frame of len 8 whose first data byte is first and the rest zero.
	 */
	private static CAN_msg message(int id, int first) {
		CAN_msg msg = new CAN_msg();
		msg.id = id;
		msg.len = 8;
		msg.data[0] = (byte) first;
		return msg;
	}
	
	/**
	 * Takes ints so that bytes above 0x7F can be written without casts.
	 */
	private static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}
}
