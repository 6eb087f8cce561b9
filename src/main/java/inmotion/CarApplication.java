/*
 * Opens the shared vehicle link once, when the application starts, using the inmotion.device.ip
 * and inmotion.device.port system properties, so tests that set the port property beforehand reach
 * their own endpoint.
 */
package inmotion;

import android.app.Application;

import inmotion.Wificonnect.DeviceInterface;

import java.io.IOException;

/**
 * @描述 	应用入口，启动时连接车辆
 * 
 * */
public class CarApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// The Wi-Fi module's factory address unless the settings name another; a refused connection
		// leaves the app unconnected.
		try {
			DeviceInterface.getInstance().connectDevice(System.getProperty("inmotion.device.ip", "10.10.100.254"),
					System.getProperty("inmotion.device.port", "8899"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
