/*
 * Converts a CAN message to and from the 16-byte payload of one link frame: getBytes writes the
 * fields in a fixed order and the byte-array constructor reads them back in the same order, so the
 * two round-trip.
 */
package inmotion.Wificonnect;

import inmotion.Common.Common;

/**
 * @描述 	CAN消息，网口数据包的16字节载荷：
 * 			id(4)、data(8)、len、ch、format、type
 * 
 * */
public class CAN_msg {
	public int id = 0;
	public byte[] data = new byte[8];
	public int len = 0;
	public int ch = 0;
	public DeviceInterface.CAN_FORMAT format = DeviceInterface.CAN_FORMAT.STANDARD_FORMAT;
	public DeviceInterface.CAN_FRAME type = DeviceInterface.CAN_FRAME.DATA_FRAME;
	
	public CAN_msg() {}
	
	//解析接收到的数据包
	public CAN_msg(byte[] buf) {
		id = Common.ByteToInt(0, buf);
		System.arraycopy(buf, 4, data, 0, 8);
		len = buf[12];
		ch = buf[13];
		// format and type travel as enum ordinals, so a byte outside either enum's range throws
		// ArrayIndexOutOfBoundsException; buf needs at least 16 bytes.
		format = DeviceInterface.CAN_FORMAT.values()[buf[14]];
		type = DeviceInterface.CAN_FRAME.values()[buf[15]];
	}
	
	//组成发送的数据包
	public byte[] getBytes() {
		byte[] buf = new byte[16];
		System.arraycopy(Common.SignedIntToByte(id), 0, buf, 0, 4);
		System.arraycopy(data, 0, buf, 4, 8);
		buf[12] = (byte) len;
		buf[13] = (byte) ch;
		buf[14] = (byte) format.ordinal();
		buf[15] = (byte) type.ordinal();
		return buf;
	}
}
