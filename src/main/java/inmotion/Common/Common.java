/*
 * Shared definitions for the vehicle link: the riding and work modes, the CAN ids of each setting,
 * and the low-byte-first int conversion that CAN_msg and the tests use to pack values into and out
 * of the 8 data bytes of a message.
 */
package inmotion.Common;

/**
 * @描述 	公共定义：模式、CAN消息ID及数据转换
 * 
 * */
public class Common {
	/**
	 * @描述 	模式（常规、运动）
	 * */
	public enum MODE {
		general,			//常规
		sport				//运动
	}
	
	/**
	 * @描述 	工作模式（运行、停止、待机、锁车、关机）
	 * */
	public enum WORK_MODE {
		drive,				//运行
		stop,				//停止
		standby,			//待机
		lock,				//锁车
		shutdown			//关机
	}
	
	/**
	 * CAN ids of the vehicle's settings; a reply matches on the low 24 bits.
	 */
	public static final int PC_SET_SYS_PAR 		= 0x0A0001;	//设置系统参数
	public static final int PC_MUSIC_SET_VOLUME = 0x0A0002;	//音量
	public static final int PC_GPS_SWITCH 		= 0x0A0003;	//GPS开关
	public static final int PC_LED_CONTROL 		= 0x0A0004;	//灯光开关
	public static final int PC_LANGUAGE_OPT 	= 0x0A0005;	//语言
	public static final int PC_REMOTE_CONTROL 	= 0x0A0006;	//遥控（锁车、解锁）
	
	/**
	 * @描述 	int转为4字节，低字节在前
	 * @param 	value 	数值
	 * @return 	4字节数组
	 * */
	public static byte[] SignedIntToByte(int value) {
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			// Each shift brings the next byte down and the cast keeps only the low 8 bits; 38120
			// (0x94E8) becomes E8 94 00 00, and -1 becomes FF FF FF FF.
			bytes[i] = (byte) (value >> (8 * i));
		}
		return bytes;
	}
	
	/**
	 * @描述 	从offset处读取4字节为int，低字节在前
	 * @param 	offset 	起始位置，bytes 	字节数组
	 * @return 	数值
	 * */
	public static int ByteToInt(int offset, byte[] bytes) {
		int value = 0;
		// Reads from the highest byte down, shifting the value left each time; the & 0xff stops a
		// byte such as 0xB2 from sign-extending over the upper bits. The array must hold four
		// bytes from offset, and ByteToInt(0, SignedIntToByte(v)) gives back v.
		for (int i = 3; i >= 0; i--) {
			value = (value << 8) | (bytes[offset + i] & 0xff);
		}
		return value;
	}
}
