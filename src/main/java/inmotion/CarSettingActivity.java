/*
 * Shows live ride data from the shared CarData singleton and lets the rider change vehicle
 * settings over CAN frames. On creation it binds the views, starts a background loop that posts a
 * refresh message once a second to a main-thread Handler, queries the language and volume with
 * request frames, and then loads the current settings into the controls. Slider releases and
 * toggle changes become 8-byte data frames sent through DeviceInterface on one of two receive
 * ports created here. Toggle sends are suppressed until the controls have been loaded, so the
 * initial setChecked calls do not echo settings back to the vehicle.
 */
package inmotion;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.inmotion.R;

import inmotion.Common.Common;
import inmotion.Wificonnect.CAN_msg;
import inmotion.Wificonnect.DeviceInterface;

import java.text.DecimalFormat;
import java.util.Timer;

public class CarSettingActivity extends Activity{
	private static final int UPDATE_DATA_MSG = 1;
	private static final int NEW_SLOWINFORMATION_MSG = 2;
	private TextView mSpeedTv;
	private TextView mAverageSpeedTv;
	private TextView mViameterTv;
	private TextView mBatteryTv;
	private TextView mAngleTv;
	private TextView mPowerTv;
	private TextView mEnvironmentalTv;
	private TextView mSpeedMaxTv;
	private TextView mSensitivityTv;
	private TextView mAnglezTv;
	private ImageView mBatteryIv;
	
	private SeekBar mSpeedMaxSeekBar;
	private SeekBar mSensitivitySeekBar;
	private SeekBar mAnglezSeekBar;
	private SeekBar mSoundSeekBar;
	
	private ToggleButton mGPSToggleButton;
	private ToggleButton mLightToggleButton;
	private ToggleButton mLanguageToggleButton;
	private ToggleButton mLockToggleButton;
	
	private CarData mCarData;
	private Timer mTimer;
	private ImageButton mBackBtn;
	/**
	 * Stays false until updateSlowInformation has finished setting the toggles, so
	 * onCheckedChanged ignores those programmatic changes and sends only changes made by the user.
	 */
	private boolean mToggleButtonflag = false;
	
	/**
	 * Obtained once in initView and passed with every RequestCANMsg call; the slider parameters
	 * and the volume query use this one, while the toggles, language query, lock command and
	 * volume set use the next.
	 */
	private int SeekBarSystemParameterRxPort;
	private int ToggleButtonSystemParameterRxPort;
	
	/**
	 * Filled from device replies in onCreate before updateSlowInformation reads them; if no reply
	 * arrives they keep their default of 0.
	 */
	private int mSound;
	private int mLanguageNo;
	
	/**
	 * One optional decimal for the live values, e.g. 12.34 shows as 12.3; the second format keeps
	 * two decimals for the environmental figure.
	 */
	private DecimalFormat mDecimalFormat = new DecimalFormat("#.#");
	private DecimalFormat mDecimalFormatEnvironmental = new DecimalFormat("#.##");
	//定时更新显示数据
	private boolean receiveFastInformationFlag = true;	
	/**
	 * Created on the main thread, so handleMessage runs there and may touch the views; it reacts
	 * only to UPDATE_DATA_MSG.
	 */
	Handler TimerHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what){
			case UPDATE_DATA_MSG:
				updateFastInformation();
				break;
			}
		};
	};
	
	//创建一个监听函数
	private SeekBarChangeListener mSeekBarChangeListener;
	/**
	 * Shared by all four sliders, with identity checks picking the slider. Labels follow the thumb
	 * while dragging, but a value is sent only when the touch ends.
	 */
	class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (seekBar == mSpeedMaxSeekBar) {
				mSpeedMaxTv.setText(String.valueOf(progress));
			}
			else if (seekBar == mSensitivitySeekBar) {
				// Offset by 20 to match the stored sensitivity, so progress 30 shows 50.
				mSensitivityTv.setText(String.valueOf(progress + 20));
			}
			else if (seekBar == mAnglezSeekBar) {
				// Centred on 5: progress 0..10 shows -5..5, e.g. progress 7 shows 2.
				mAnglezTv.setText(String.valueOf(progress - 5));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// setProgress calls in updateSlowInformation reach onProgressChanged but not this
			// method, so loading the sliders sends nothing.
			if (seekBar == mSpeedMaxSeekBar) {
				// Parameter 1 carries the progress scaled by 3812, e.g. progress 10 sends 38120.
				setSeekBarSystemParameter(1, mSpeedMaxSeekBar.getProgress() * 3812);
			}
			else if (seekBar == mSensitivitySeekBar) {
				// Parameter 4 carries the same offset value the label shows, e.g. progress 30
				// sends 50.
				setSeekBarSystemParameter(4, mSensitivitySeekBar.getProgress() + 20);
			}
			else if (seekBar == mAnglezSeekBar) {
				// Parameter 0 carries the signed offset times 65536, e.g. progress 7 gives 2 *
				// 65536 = 131072 and progress 3 gives -131072.
				setSeekBarSystemParameter(0, (mAnglezSeekBar.getProgress() - 5) * 65536);
			}
			else if (seekBar == mSoundSeekBar) {
				// Volume goes out through the toggle sender under its own frame id, scaled by 10,
				// e.g. progress 50 sends 500.
				setToggleButtonSystemParameter(Common.PC_MUSIC_SET_VOLUME, mSoundSeekBar.getProgress() * 10);
			}
		}
	}
	
	private CheckedChangeListener mCheckedChangeListener;
	class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener{

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			
			// Without this guard, opening the screen would send the current value of every toggle
			// back to the vehicle while updateSlowInformation sets them.
			if (mToggleButtonflag) {
				if (buttonView == mGPSToggleButton) {
					if (isChecked) {
						// Each switch sends 1 when checked and 0 when not, in a frame whose id is
						// that setting's command id.
						setToggleButtonSystemParameter(Common.PC_GPS_SWITCH,1);
					}
					else {
						setToggleButtonSystemParameter(Common.PC_GPS_SWITCH,0);
					}
				}
				else if (buttonView == mLightToggleButton) {
					if (isChecked) {
						setToggleButtonSystemParameter(Common.PC_LED_CONTROL,1);
					}
					else {
						setToggleButtonSystemParameter(Common.PC_LED_CONTROL,0);
					}
				}
				else if (buttonView == mLanguageToggleButton) {
					if (isChecked) {
						setToggleButtonSystemParameter(Common.PC_LANGUAGE_OPT,1);
					}
					else {
						setToggleButtonSystemParameter(Common.PC_LANGUAGE_OPT,0);
					}
				}
				else if (buttonView == mLockToggleButton) {
					// In drive mode any change to the lock toggle forces the button back to
					// unchecked and shows a toast instead of sending a lock or unlock command.
					Common.WORK_MODE work_mode = mCarData.getWORK_MODE();
					if (work_mode != Common.WORK_MODE.drive) {
						if (isChecked) {
							sendMode((byte) 0x03);
						}
						else {
							sendMode((byte) 0x04);
						}
					} else {
						mLockToggleButton.setChecked(false);
						Toast.makeText(CarSettingActivity.this, "车辆行驶中，请勿锁车", Toast.LENGTH_SHORT)
							.show();
					}
				}
			}
			
		}
		
	}
	
	/**
	 * Order matters: the views and receive ports must exist before the queries run, and the
	 * language and volume replies must be stored before updateSlowInformation copies them into the
	 * controls.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_setting_activity);
		
		initView();
		
		updateInformation();
		getToggleButtonLanguage();
		getSeekBarSound();
		updateSlowInformation();
	}
	
	private void initView() {
		mSpeedTv 					= findViewById(R.id.speedTextView);
		mAverageSpeedTv 	= findViewById(R.id.averageSpeedTextView);
		mViameterTv 			= findViewById(R.id.viameterTextView);
		mBatteryTv 				= findViewById(R.id.batteryTextView);
		mAngleTv 					= findViewById(R.id.angleTextView);
		mPowerTv 					= findViewById(R.id.powerTextView);
		mEnvironmentalTv 	= findViewById(R.id.environmentalTextView);
		mSpeedMaxTv 			= findViewById(R.id.speedMaxTextView);
		mSensitivityTv 		= findViewById(R.id.sensitivityTextView);
		mAnglezTv 				= findViewById(R.id.anglezTextView);
		mBatteryIv				= findViewById(R.id.batteryImageView);
		
		mSpeedMaxSeekBar		= findViewById(R.id.speedMaxSeekBar);
		mSensitivitySeekBar	= findViewById(R.id.sensitivitySeekBar);
		mAnglezSeekBar			= findViewById(R.id.anglezSeekBar);
		mSoundSeekBar				= findViewById(R.id.soundSeekBar);
		
		mGPSToggleButton 			= findViewById(R.id.GPSToggleButton);
		mLightToggleButton		= findViewById(R.id.lightToggleButton);
		mLanguageToggleButton = findViewById(R.id.languageToggleButton);
		mLockToggleButton			= findViewById(R.id.lockToggleButton);
		
		mSeekBarChangeListener = new SeekBarChangeListener();	
		mSpeedMaxSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
		mSensitivitySeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
		mAnglezSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
		mSoundSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
		
		mCheckedChangeListener = new CheckedChangeListener();
		mGPSToggleButton.setOnCheckedChangeListener(mCheckedChangeListener);
		mLightToggleButton.setOnCheckedChangeListener(mCheckedChangeListener);
		mLanguageToggleButton.setOnCheckedChangeListener(mCheckedChangeListener);
		mLockToggleButton.setOnCheckedChangeListener(mCheckedChangeListener);
		
		mBackBtn = findViewById(R.id.backBtn);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mCarData = CarData.getCarData();
		// Two ports are created for each activity instance and used for every request this screen
		// makes.
		SeekBarSystemParameterRxPort = DeviceInterface.getInstance().CreateRxPort();
		ToggleButtonSystemParameterRxPort = DeviceInterface.getInstance().CreateRxPort();
	}
	
	/**
	 * The thread only posts messages, and the views are updated on the main thread by
	 * TimerHandler. It ends when the flag is cleared or DeviceInterface reports no connection;
	 * only onCreate and onRestart start a new one.
	 */
	private void updateInformation(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				while (receiveFastInformationFlag && DeviceInterface.getInstance().isConnected()) {
					TimerHandler.sendEmptyMessage(UPDATE_DATA_MSG);
					
					try {
						// One refresh per second; an interrupt is printed and the loop carries on.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
			}
		}).start();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// onRestart runs after onStop, so the loop stopped by onPause is started again here.
		receiveFastInformationFlag = true;
		updateInformation();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		receiveFastInformationFlag = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		receiveFastInformationFlag = false;
	}
	
	/**
	 * @描述 	显示车辆信息
	 * */
	private void updateFastInformation(){
		// Reads the current CarData values on each tick; nothing in this screen writes to CarData.
		mSpeedTv.setText(mDecimalFormat.format(mCarData.getSpeed()));
		mViameterTv.setText(mDecimalFormat.format(mCarData.getViameter()));
		mBatteryTv.setText(mCarData.getBattery()+"");
		mAngleTv.setText(mDecimalFormat.format(mCarData.getAngle()));
		mPowerTv.setText(mDecimalFormat.format(mCarData.getPower()));
		mAverageSpeedTv.setText(mDecimalFormat.format(mCarData.getAverageSpeed()));
		// Mileage times 0.233 with two decimals, e.g. 10 gives 2.33.
		mEnvironmentalTv.setText(mDecimalFormatEnvironmental.format(mCarData.getViameter() * 0.233));
		
		// Thresholds are checked from the highest down, so 85 picks the 80-90 image and 95 the
		// 90-100 image; a negative level matches no branch and keeps the previous image.
		if (mCarData.getBattery() >= 90) {
			mBatteryIv.setImageResource(R.drawable.car_detail_battery_90_100);
		}
		else if (mCarData.getBattery() >= 80) {
			mBatteryIv.setImageResource(R.drawable.car_detail_battery_80_90);
		}
		else if (mCarData.getBattery() >= 60) {
			mBatteryIv.setImageResource(R.drawable.car_detail_battery_60_80);
		}
		else if (mCarData.getBattery() >= 30) {
			mBatteryIv.setImageResource(R.drawable.car_detail_battery_30_60);
		}
		else if (mCarData.getBattery() >= 10) {
			mBatteryIv.setImageResource(R.drawable.car_detail_battery_10_30);
		}
		else if (mCarData.getBattery() >= 0) {
			mBatteryIv.setImageResource(R.drawable.car_detail_battery_0_10);
		}
	}
	
	/**
	 * @描述 	初始化SeekBar
	 * @return void
	 * */
	private void updateSlowInformation() {
		int data;
	
		// Any value from 0 upward is shown as it is; a negative value leaves the slider and label
		// unchanged.
		data = mCarData.getSpeedMax();
		Log.v("最大速度", data+"");
		if ((data >= 0) && (data <= 15)){
			mSpeedMaxSeekBar.setProgress(data);
			mSpeedMaxTv.setText(data+"");
		} else if (data > 15){
			mSpeedMaxSeekBar.setProgress(data);
			mSpeedMaxTv.setText(data+"");
		}
		data = mCarData.getSensitivity();	//20~200
		// Values outside 20..200 fall back to 200, which is progress 180.
		if ((data >= 20) && (data <= 200)) {
			mSensitivitySeekBar.setProgress(data - 20);
			mSensitivityTv.setText(String.valueOf(data));
		} else {
			mSensitivitySeekBar.setProgress(180);
			mSensitivityTv.setText(String.valueOf(200));
		}
		data = mCarData.getAnglez();	//-5~5
		// Corrections outside -5..5 are clamped to -5 or 5 before being shown.
		if ((data <= 5) && (data >= -5)){
			mAnglezSeekBar.setProgress(data + 5); 
			mAnglezTv.setText(String.valueOf(data));
		} else if (data < -5) {
			mAnglezSeekBar.setProgress(0); 
			mAnglezTv.setText(String.valueOf(-5));
		} else if (data > 5) {
			mAnglezSeekBar.setProgress(10); 
			mAnglezTv.setText(String.valueOf(5));
		}
		
		// mSound is shown at one tenth, e.g. 500 sets progress 50; negative values set 0 and
		// values over 10000 set 100.
		if ((mSound <= 10000) && (mSound >= 0)) {
			mSoundSeekBar.setProgress(mSound / 10);
		} else if (mSound < 0) {
			mSoundSeekBar.setProgress(0);
		} else if (mSound > 10000) {
			mSoundSeekBar.setProgress(100);
		}
		
		// Only a reply value of 1 checks the language toggle.
		if (mLanguageNo == 1) { 
			mLanguageToggleButton.setChecked(true);
		} else {
			mLanguageToggleButton.setChecked(false);
		}
		
		Common.WORK_MODE work_mode = mCarData.getWORK_MODE();
		// The lock toggle mirrors whether the current work mode is lock.
		if (work_mode == Common.WORK_MODE.lock) {
			mLockToggleButton.setChecked(true);
		} else {
			mLockToggleButton.setChecked(false);
		}
		
		data = mCarData.getGPSOnOff();
		Log.v("GPS", data+"");
		if (data == 1) {
			mGPSToggleButton.setChecked(true);
		} else {
			mGPSToggleButton.setChecked(false);
		}
		
		data = mCarData.getLightOnOff();
		Log.v("灯光", data+"");
		if (data == 1) {
			mLightToggleButton.setChecked(true);
		} else {
			mLightToggleButton.setChecked(false);
		}
		// Set last so that onCheckedChanged ignores every setChecked call above.
		mToggleButtonflag = true;
	}
	
	/**
	 * @描述 	seekbar发送系统参数
	 * @param 	parameterID 参数ID，value 参数值
	 * @return 	void
	 * */
	private void setSeekBarSystemParameter(int parameterID, int value) {
		// The frame id is PC_SET_SYS_PAR; data[0..3] hold the parameter id and data[4..7] the
		// value, each in the four-byte order Common.SignedIntToByte produces.
		byte[] dataByte = Common.SignedIntToByte(parameterID);
		byte[] command = Common.SignedIntToByte(value);
		CAN_msg txmsg = new CAN_msg();
		txmsg.len = 8;
		txmsg.id = Common.PC_SET_SYS_PAR;
		txmsg.ch = 5;
		txmsg.data[0] = dataByte[0];
		txmsg.data[1] = dataByte[1];
		txmsg.data[2] = dataByte[2];
		txmsg.data[3] = dataByte[3];
		txmsg.data[4] = command[0];
		txmsg.data[5] = command[1];
		txmsg.data[6] = command[2];
		txmsg.data[7] = command[3];
		txmsg.type = DeviceInterface.CAN_FRAME.DATA_FRAME;
		DeviceInterface.getInstance().RequestCANMsg(SeekBarSystemParameterRxPort, txmsg, 1000);
	}
	
	/**
	 * @描述 	togglebutton发送系统参数
	 * @param 	parameterID 参数ID，value 参数值
	 * @return 	void
	 * */
	private void setToggleButtonSystemParameter(int parameterID, int value) {
		// Unlike setSeekBarSystemParameter, the frame id itself selects the setting, so only
		// data[0..3] carry the value and the last four bytes are zero.
		byte[] command = Common.SignedIntToByte(value);
		CAN_msg txmsg = new CAN_msg();
		txmsg.len = 8;
		txmsg.id = parameterID;
		txmsg.ch = 5;
		txmsg.data[0] = command[0];
		txmsg.data[1] = command[1];
		txmsg.data[2] = command[2];
		txmsg.data[3] = command[3];
		txmsg.data[4] = 0;
		txmsg.data[5] = 0;
		txmsg.data[6] = 0;
		txmsg.data[7] = 0;
		txmsg.type = DeviceInterface.CAN_FRAME.DATA_FRAME;
		DeviceInterface.getInstance().RequestCANMsg(ToggleButtonSystemParameterRxPort, txmsg, 1000);
	}
	
	/**
	 * @描述 	获取语言id
	 * @param 	void
	 * @return 	void
	 * */
	private void getToggleButtonLanguage() {
		CAN_msg txmsg = new CAN_msg();
		txmsg.len = 8;
		txmsg.id = Common.PC_LANGUAGE_OPT;
		txmsg.ch = 5;
		txmsg.data[0] = 0;
		txmsg.data[1] = 0;
		txmsg.data[2] = 0;
		txmsg.data[3] = 0;
		txmsg.data[4] = 0;
		txmsg.data[5] = 0;
		txmsg.data[6] = 0;
		txmsg.data[7] = 0;
		// A remote frame asks the device for the current language; on a reply the first four data
		// bytes are read as an int, and on null mLanguageNo keeps its value.
		txmsg.type = DeviceInterface.CAN_FRAME.REMOTE_FRAME;
		CAN_msg rxmsg = DeviceInterface.getInstance().RequestCANMsg(ToggleButtonSystemParameterRxPort, txmsg, 1000);
		if (rxmsg != null) {
			mLanguageNo = Common.ByteToInt(0, rxmsg.data);
		}
	}
	
	/**
	 * @描述 	获取音量大小
	 * @param 	void
	 * @return 	void
	 * */
	private void getSeekBarSound() {
		CAN_msg txmsg = new CAN_msg();
		txmsg.len = 8;
		txmsg.id = Common.PC_MUSIC_SET_VOLUME;
		txmsg.ch = 5;
		txmsg.data[0] = 0;
		txmsg.data[1] = 0;
		txmsg.data[2] = 0;
		txmsg.data[3] = 0;
		txmsg.data[4] = 0;
		txmsg.data[5] = 0;
		txmsg.data[6] = 0;
		txmsg.data[7] = 0;
		txmsg.type = DeviceInterface.CAN_FRAME.REMOTE_FRAME;
		// Same request pattern as the language query, but sent on the slider port and for the
		// volume.
		CAN_msg rxmsg = DeviceInterface.getInstance().RequestCANMsg(SeekBarSystemParameterRxPort, txmsg, 1000);
		if (rxmsg != null) {
			mSound = Common.ByteToInt(0, rxmsg.data);
		}
	}
	
	/**
	 * @描述 	设置工作模式
	 * @param 	Byte 工作模式 0X03（锁车）、0X04（解锁）
	 * @return void
	 * */
	private void sendMode(byte Byte) {
		//保证设备处于连接状态
		if (DeviceInterface.getInstance().isConnected()){
			CAN_msg txmsg = new CAN_msg();
			txmsg.len = 8;
			txmsg.id = Common.PC_REMOTE_CONTROL;
			txmsg.ch = 5;
			// The fixed first byte and the mode byte in data[4] make up the remote-control
			// command; the other bytes are zero.
			txmsg.data[0] = (byte)0xB2;
			txmsg.data[1] = 0;
			txmsg.data[2] = 0;
			txmsg.data[3] = 0;
			txmsg.data[4] = Byte;
			txmsg.data[5] = 0;
			txmsg.data[6] = 0;
			txmsg.data[7] = 0;
			txmsg.type = DeviceInterface.CAN_FRAME.DATA_FRAME;
			DeviceInterface.getInstance().RequestCANMsg(ToggleButtonSystemParameterRxPort, txmsg, 1000);
		}
	}
}
