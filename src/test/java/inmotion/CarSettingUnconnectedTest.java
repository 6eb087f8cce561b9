/*
 * Checks that the screen opens from the launcher entry and stays usable when nothing answers at
 * the vehicle address: it shows CarData's values, the link reports unconnected, and a lock click
 * changes the toggle without sending a packet.
 */
package inmotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.inmotion.R;

import inmotion.Wificonnect.DeviceInterface;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The screen opened from the manifest's launcher entry with no vehicle at the address.
 */
@RunWith(RobolectricTestRunner.class)
public class CarSettingUnconnectedTest {
	@BeforeClass
	public static void pointAtNoVehicle() throws Exception {
		// Binding port 0 picks a free port, and closing it at once leaves nothing listening there,
		// so the application's connection attempt is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("inmotion.device.port", String.valueOf(closed.getLocalPort()));
		}
	}
	
	@Test
	public void opensFromLauncherWithCarDataValuesAndSendsNothing() {
		// The sent-packet count is shared by the singleton link across tests, so the test compares
		// against its value before opening.
		long txPackages = DeviceInterface.getInstance().getTxPackageCount();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.inmotion");
		// The manifest's launcher entry must resolve to this screen.
		assertEquals(CarSettingActivity.class.getName(), launch.getComponent().getClassName());
		CarSettingActivity activity = Robolectric.buildActivity(CarSettingActivity.class, launch).setup().get();

		// CarData's starting values: top speed 15 and sensitivity 100.
		assertEquals("15", ((TextView) activity.findViewById(R.id.speedMaxTextView)).getText().toString());
		assertEquals("100", ((TextView) activity.findViewById(R.id.sensitivityTextView)).getText().toString());
		assertNotNull(((ImageView) activity.findViewById(R.id.batteryImageView)).getDrawable());
		assertNotNull(((ImageButton) activity.findViewById(R.id.backBtn)).getDrawable());
		assertFalse(DeviceInterface.getInstance().isConnected());
		
		// With no link, the lock click is not stopped by the drive-mode check, yet the packet
		// count must not change.
		activity.findViewById(R.id.lockToggleButton).performClick();
		assertTrue(((ToggleButton) activity.findViewById(R.id.lockToggleButton)).isChecked());
		assertEquals(txPackages, DeviceInterface.getInstance().getTxPackageCount());
	}
}
