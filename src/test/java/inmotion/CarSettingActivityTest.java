package inmotion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.inmotion.R;

import inmotion.Common.Common;
import inmotion.Wificonnect.CAN_msg;
import inmotion.Wificonnect.DeviceInterface;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.VehicleStub;

/**
 * The screen as the app starts it, connected to the vehicle stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CarSettingActivityTest {
	private static VehicleStub vehicle;
	private CarData carData = CarData.getCarData();
	
	@BeforeClass
	public static void startVehicle() throws Exception {
		vehicle = new VehicleStub(0);
		System.setProperty("inmotion.device.port", String.valueOf(vehicle.getPort()));
	}
	
	@AfterClass
	public static void stopVehicle() throws Exception {
		vehicle.close();
	}
	
	@Before
	public void standBy() {
		carData.setWORK_MODE(Common.WORK_MODE.standby);
		// Written through the app's own link so that opening a screen later reads these values
		// back as replies to its queries; clearing the log afterwards keeps these set-up frames
		// out of every count.
		vehicleHolds(Common.PC_LANGUAGE_OPT, 0);
		vehicleHolds(Common.PC_MUSIC_SET_VOLUME, 0);
		vehicle.received.clear();
	}
	
	/** CarData lives on from test to test: back to its first values. */
	@After
	public void restoreCarData() {
		carData.setWORK_MODE(Common.WORK_MODE.shutdown);
		carData.setGPSOnOff(0);
		carData.setLightOnOff(0);
		carData.setSpeedMax(15);
		carData.setSensitivity(100);
		carData.setAnglez(0);
	}
	
	@Test
	public void openingReadsLanguageAndVolumeFromTheVehicleAndSendsNothingElse() {
		vehicleHolds(Common.PC_LANGUAGE_OPT, 1);
		vehicleHolds(Common.PC_MUSIC_SET_VOLUME, 370);
		carData.setGPSOnOff(1);
		vehicle.received.clear();
		// setup() runs the activity through create, start and resume, which is when it queries the
		// vehicle.
		CarSettingActivity activity = open().get();
		
		assertTrue(DeviceInterface.getInstance().isConnected());
		assertTrue(((ToggleButton) activity.findViewById(R.id.languageToggleButton)).isChecked());
		assertEquals(37, ((SeekBar) activity.findViewById(R.id.soundSeekBar)).getProgress());
		assertTrue(((ToggleButton) activity.findViewById(R.id.GPSToggleButton)).isChecked());
		assertFalse(((ToggleButton) activity.findViewById(R.id.lightToggleButton)).isChecked());
		// Exactly two frames, both remote frames: opening asks for language and volume but writes
		// nothing, while GPS and light come from CarData, so 370 held becomes progress 37 (divided
		// by 10).
		assertEquals(2, vehicle.received.size());
		for (byte[] bytes : vehicle.received) {
			assertEquals(DeviceInterface.CAN_FRAME.REMOTE_FRAME, new CAN_msg(bytes).type);
		}
	}
	
	@Test
	public void liveDisplayShowsCarDataEverySecondUntilPausedAndAgainAfterRestart() throws Exception {
		carData.setSpeed(12.34);
		carData.setAverageSpeed(8.06);
		carData.setViameter(10);
		carData.setBattery(85);
		carData.setAngle(-3.21);
		carData.setPower(150.56);
		ActivityController<CarSettingActivity> controller = open();
		CarSettingActivity activity = controller.get();
		
		// Values show rounded to one decimal: 12.34 gives 12.3, 8.06 gives 8.1, -3.21 gives -3.2
		// and 150.56 gives 150.6, while a whole number such as 5 shows without a decimal.
		awaitText(activity, R.id.speedTextView, "12.3");
		assertEquals("8.1", text(activity, R.id.averageSpeedTextView));
		assertEquals("10", text(activity, R.id.viameterTextView));
		assertEquals("85", text(activity, R.id.batteryTextView));
		assertEquals("-3.2", text(activity, R.id.angleTextView));
		assertEquals("150.6", text(activity, R.id.powerTextView));
		assertEquals("2.33", text(activity, R.id.environmentalTextView));
		// A level of 85 falls in the 80 to 90 band.
		assertEquals(R.drawable.car_detail_battery_80_90, batteryIcon(activity));
		carData.setSpeed(5);
		awaitText(activity, R.id.speedTextView, "5");
		
		// Idling after pause runs any refresh already posted; the 2.4 s of sleep then span more
		// than one timer period, so the unchanged 5 proves that pausing stopped the refresh and
		// not just delayed it.
		controller.pause();
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1200);
		carData.setSpeed(7);
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("5", text(activity, R.id.speedTextView));
		
		// Restarting must start the refresh again, picking up the speed of 7 set while paused.
		controller.stop().restart().start().resume();
		awaitText(activity, R.id.speedTextView, "7");
	}
	
	@Test
	public void batteryIconFollowsItsBandAndANegativeLevelLeavesIt() {
		CarSettingActivity activity = open().get();
		// The order matters: -1 comes last so that the unchanged icon shows the band left by the
		// level 90 before it.
		int[] levels = {0, 10, 30, 60, 80, 90, -1};
		int[] icons = {R.drawable.car_detail_battery_0_10, R.drawable.car_detail_battery_10_30,
				R.drawable.car_detail_battery_30_60, R.drawable.car_detail_battery_60_80,
				R.drawable.car_detail_battery_80_90, R.drawable.car_detail_battery_90_100,
				R.drawable.car_detail_battery_90_100};
		for (int i = 0; i < levels.length; i++) {
			carData.setBattery(levels[i]);
			// Sends the refresh message by hand instead of waiting a timer period; idling the
			// looper runs it before the assertion.
			activity.TimerHandler.sendEmptyMessage(1);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("level " + levels[i], icons[i], batteryIcon(activity));
		}
	}
	
	@Test
	public void slidersStartFromCarDataWithinTheirRanges() {
		carData.setSpeedMax(18);
		carData.setSensitivity(250);
		carData.setAnglez(-7);
		CarSettingActivity activity = open().get();
		
		// Sliders clamp CarData into range: sensitivity 250 shows 200 at progress 180 (value less
		// 20), and tilt -7 shows -5 at progress 0 (value plus 5).
		assertEquals(18, ((SeekBar) activity.findViewById(R.id.speedMaxSeekBar)).getProgress());
		assertEquals(180, ((SeekBar) activity.findViewById(R.id.sensitivitySeekBar)).getProgress());
		assertEquals("200", text(activity, R.id.sensitivityTextView));
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.anglezSeekBar)).getProgress());
		assertEquals("-5", text(activity, R.id.anglezTextView));
	}
	
	@Test
	public void maxSpeedSliderSendsProgressTimes3812() {
		CarSettingActivity activity = open().get();
		release(activity, R.id.speedMaxSeekBar, 10);
		assertEquals("10", text(activity, R.id.speedMaxTextView));
		// Parameter index 1, value 10 × 3812 = 38120.
		assertSystemParameter(1, 38120);
	}
	
	@Test
	public void sensitivitySliderSendsProgressPlus20() {
		CarSettingActivity activity = open().get();
		// Progress 50 plus 20 shows and sends 70, as parameter 4.
		release(activity, R.id.sensitivitySeekBar, 50);
		assertEquals("70", text(activity, R.id.sensitivityTextView));
		assertSystemParameter(4, 70);
	}
	
	@Test
	public void tiltSliderSendsProgressLess5Times65536() {
		CarSettingActivity activity = open().get();
		release(activity, R.id.anglezSeekBar, 2);
		assertEquals("-3", text(activity, R.id.anglezTextView));
		// Progress 2 less 5 is -3, sent as parameter 0 with value -3 × 65536 = -196608.
		assertSystemParameter(0, -3 * 65536);
	}
	
	@Test
	public void volumeSliderSendsProgressTimes10() {
		CarSettingActivity activity = open().get();
		// 40 × 10 = 400, the inverse of the division by 10 seen on opening.
		release(activity, R.id.soundSeekBar, 40);
		assertEquals(400, Common.ByteToInt(0, awaitReceived(Common.PC_MUSIC_SET_VOLUME).data));
	}
	
	@Test
	public void gpsToggleSendsItsState() {
		carData.setGPSOnOff(1);
		CarSettingActivity activity = open().get();
		// The toggle starts checked from CarData's GPS value of 1, so the click turns it off and
		// sends 0.
		activity.findViewById(R.id.GPSToggleButton).performClick();
		assertEquals(0, Common.ByteToInt(0, awaitReceived(Common.PC_GPS_SWITCH).data));
	}
	
	@Test
	public void lightToggleSendsItsState() {
		CarSettingActivity activity = open().get();
		activity.findViewById(R.id.lightToggleButton).performClick();
		assertEquals(1, Common.ByteToInt(0, awaitReceived(Common.PC_LED_CONTROL).data));
	}
	
	@Test
	public void languageToggleSendsItsState() {
		CarSettingActivity activity = open().get();
		// Language was set to 0 before the test, so the click checks the toggle and sends 1.
		activity.findViewById(R.id.languageToggleButton).performClick();
		assertEquals(1, Common.ByteToInt(0, awaitReceived(Common.PC_LANGUAGE_OPT).data));
	}
	
	@Test
	public void lockToggleLocksAndUnlocks() {
		CarSettingActivity activity = open().get();
		activity.findViewById(R.id.lockToggleButton).performClick();
		// Locking sends B2 in the first data byte and 3 in byte 4.
		assertArrayEquals(new byte[] {(byte) 0xB2, 0, 0, 0, 3, 0, 0, 0}, awaitReceived(Common.PC_REMOTE_CONTROL).data);
		// Clearing makes the next awaitReceived wait for the unlock frame instead of returning the
		// lock frame already logged.
		vehicle.received.clear();
		activity.findViewById(R.id.lockToggleButton).performClick();
		// Unlocking sends 4 in byte 4.
		assertEquals(4, awaitReceived(Common.PC_REMOTE_CONTROL).data[4]);
	}
	
	@Test
	public void lockToggleInDriveModeSendsNothingAndWarns() throws Exception {
		carData.setWORK_MODE(Common.WORK_MODE.drive);
		CarSettingActivity activity = open().get();
		activity.findViewById(R.id.lockToggleButton).performClick();
		
		// In drive mode the click is undone and only a toast explains why.
		assertFalse(((ToggleButton) activity.findViewById(R.id.lockToggleButton)).isChecked());
		assertEquals("车辆行驶中，请勿锁车", ShadowToast.getTextOfLatestToast());
		Thread.sleep(300);
		assertEquals(2, vehicle.received.size());	// the language and volume queries of opening
	}
	
	@Test
	public void backButtonClosesTheScreen() {
		CarSettingActivity activity = open().get();
		activity.findViewById(R.id.backBtn).performClick();
		assertTrue(activity.isFinishing());
	}
	
	private static ActivityController<CarSettingActivity> open() {
		return Robolectric.buildActivity(CarSettingActivity.class).setup();
	}
	
	/** Makes the vehicle hold value for id, through the app's own link. */
	private static void vehicleHolds(int id, int value) {
		CAN_msg msg = new CAN_msg();
		msg.id = id;
		msg.len = 8;
		System.arraycopy(Common.SignedIntToByte(value), 0, msg.data, 0, 4);
		DeviceInterface link = DeviceInterface.getInstance();
		assertNotNull(link.RequestCANMsg(link.CreateRxPort(), msg, 1000));
	}
	
	/** The last data frame that the vehicle received for id. */
	private static CAN_msg awaitReceived(int id) {
		for (int tries = 0; tries < 40; tries++) {
			synchronized (vehicle.received) {
				for (int i = vehicle.received.size() - 1; i >= 0; i--) {
					CAN_msg msg = new CAN_msg(vehicle.received.get(i));
					if (msg.id == id && msg.type == DeviceInterface.CAN_FRAME.DATA_FRAME) {
						return msg;
					}
				}
			}
			sleep(50);
		}
		throw new AssertionError("the vehicle received nothing for id " + Integer.toHexString(id));
	}
	
	/**
	 * A system-parameter frame carries the parameter index in data bytes 0 to 3 and its value in
	 * bytes 4 to 7.
	 */
	private static void assertSystemParameter(int parameter, int value) {
		CAN_msg msg = awaitReceived(Common.PC_SET_SYS_PAR);
		assertEquals(parameter, Common.ByteToInt(0, msg.data));
		assertEquals(value, Common.ByteToInt(4, msg.data));
	}
	
	private static void release(CarSettingActivity activity, int id, int progress) {
		SeekBar bar = activity.findViewById(id);
		bar.setProgress(progress);
		// A programmatic setProgress never calls onStopTrackingTouch, so the listener is called by
		// hand, as when a finger is lifted.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}
	
	private static String text(CarSettingActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
	
	private static void awaitText(CarSettingActivity activity, int id, String expected) {
		// Up to 30 × 100 ms, idling the main looper each time so posted refreshes run; the final
		// assertion reports the text actually shown.
		for (int tries = 0; tries < 30 && !expected.equals(text(activity, id)); tries++) {
			sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(expected, text(activity, id));
	}
	
	/**
	 * Robolectric records the resource id a drawable was loaded from, which identifies the icon
	 * shown.
	 */
	private static int batteryIcon(CarSettingActivity activity) {
		return shadowOf(((ImageView) activity.findViewById(R.id.batteryImageView)).getDrawable()).getCreatedFromResId();
	}
	
	/**
	 * Turns an interruption into a test failure, so helpers need not declare InterruptedException.
	 */
	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
