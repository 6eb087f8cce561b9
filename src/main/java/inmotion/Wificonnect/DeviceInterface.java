/*
 * Keeps one shared TCP link to a device and moves framed messages over it in both directions.
 * connectDevice opens the socket and starts a reader thread. That thread feeds every received byte
 * into a byte-by-byte frame parser. Each frame that ends with a matching checksum is copied into
 * the bounded queue of every enabled receive port, which wakes a waiting reader and optionally
 * posts to an Android Handler. Callers read a port with ReadCANMsg, or use RequestCANMsg to send a
 * message and then wait for a matching reply. Outgoing messages are framed by the same parser
 * object, and close must stop the reader before a new connection starts.
 */
package inmotion.Wificonnect;

import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.CopyOnWriteArrayList;

/******************************************
 *
 *				关于数据链路和串口设备的抽象
 *
 * 1. 支持发送,定义了网口数据包的收发规范
 * 2. 支持接受,支持多端口,多并发的收发
 *
 */

public class DeviceInterface {
	//////////////////////////////////////////////////////////////////////
	//常量定义
	//////////////////////////////////////////////////////////////////////
	public static final int RX_CAN_MSG = 0x1;
	
	///////////////////////////////////////////////////////////////////////////////
	//单实例方法,用于获取设备实例
	///////////////////////////////////////////////////////////////////////////////
	private static DeviceInterface instance = null;
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static DeviceInterface getInstance() {
		if(instance == null) {
			instance = new DeviceInterface();
		}
		return instance;
	}
	
	///////////////////////////////////////////////////////////////////////////////
	//发送部分管理
	///////////////////////////////////////////////////////////////////////////////
	private Socket 		 mSocket 	 = null;		
	/**
	 * The streams are taken from mSocket in connectDevice, and the reader thread uses mInStream.
	 */
	private OutputStream mOutStream  = null;	/* Tx handle */
	private InputStream  mInStream   = null;
	private RxThread	 mRxThread   = null;
	
	/**
	 * This is volatile because the reader thread and caller threads both read and clear it. Every
	 * write path does nothing while it is false.
	 */
	private volatile boolean mConnected = false;	
	//数据传输统计
	private long	mRxCount = 0;
	private long	mTxCount = 0;
	private long	mRxPackageCount = 0;
	private long	mTxPackageCount = 0;
	private boolean	mIsRxBusy = false;		//读是否忙
	/**
	 * This is the reader thread's loop condition. close clears it before closing the socket so the
	 * thread exits instead of looping again.
	 */
	private volatile boolean mRxEnable = true;
	
	private DeviceInterface() {}
		
	//用于设备连接的建立
	public void connectDevice(String ip,String port) throws IOException {
		//先关闭原来的连接,再连接新的设备
		close();
		// If the Socket constructor throws, mConnected stays false and no reader thread is
		// started. A non-numeric port throws NumberFormatException before any socket is made.
		mConnected = false;
		mSocket = new Socket(ip,Integer.valueOf(port).intValue());
		mConnected = true;
		mOutStream = mSocket.getOutputStream();
		mInStream = mSocket.getInputStream();
		mRxEnable = true;
		mRxThread = new RxThread();
		// The thread starts only after both streams are assigned, because its loop reads mInStream
		// straight away.
		mRxThread.start();
	}
	
	public static void sendDiscoveryMsg() throws SocketException, UnknownHostException {
		String msg = "HF-A11ASSISTHREAD";
		DatagramSocket uds = new DatagramSocket( );
		DatagramPacket dp = new DatagramPacket( msg.getBytes() , msg.getBytes().length
									   , InetAddress.getByName(System.getProperty("inmotion.discovery.ip", "255.255.255.255")) ,48899 );
		try {
			uds.send(dp);
		} catch (IOException e) {
			e.printStackTrace();
		}	//广播设备发现消息
		uds.close( );
	}
	
	public String getDeviceName() {
		return "";
	}
	
	public boolean isConnected() {
		return mConnected;
	}
	
	/**
	 * Sets the flag without opening any socket or stream.
	 */
	public void connectSuccess() {
		mConnected = true;
	}
	
	public boolean isBusy() {
		return mIsRxBusy;
	}
	
	public long getRxByteCount() {
		return mRxCount;
	}
	
	public long getTxByteCount() {
		return mTxCount;
	}
	
	public long getRxPackageCount() {
		return mRxPackageCount;
	}
	
	public long getTxPackageCount() {
		return mTxPackageCount;
	}
	
	///////////////////////////////////////////////////////////////////////////////
	//接收端口管理
	///////////////////////////////////////////////////////////////////////////////
	class TCANRxPort {
		/**
		 * OnRecvPackage skips a port whose flag is false, so that port gets neither queued frames
		 * nor Handler messages.
		 */
		boolean		mEnabled = true;
		/**
		 * Holds up to 128 frames per port. When it is full, OnRecvPackage drops the oldest frame
		 * to make room.
		 */
		RoundQueue<byte[]> mRxMsgList = new RoundQueue<byte[]>(128);
		Handler		mHandler;
	}
	/**
	 * The reader thread iterates this list while other threads add ports. A port's number is its
	 * list position, and no method here removes a port.
	 */
	private CopyOnWriteArrayList<TCANRxPort> RxPortList = new CopyOnWriteArrayList<TCANRxPort>();
	
	//创建接收端口
	public int CreateRxPort() {
		TCANRxPort port = new TCANRxPort();
		RxPortList.add(port);
		// Returns the new port's position, so the first port created is 0 and the next is 1.
		return RxPortList.size()-1;
	}
	
	public int CreateRxPort(Handler handler) {
		TCANRxPort port = new TCANRxPort();
		port.mHandler = handler;
		RxPortList.add(port);
		return RxPortList.size()-1;
	}
	
	///////////////////////////////////////////////////////////////////////////////
	//接收处理
	///////////////////////////////////////////////////////////////////////////////
	PackageProcessor mRxPackages = new PackageProcessor();		//数据包解析
	
	//发送接收数据包
	public void write(byte[] buffer) throws IOException {
		// Bytes are counted only when connected. Unlike the two-argument overload, a failed write
		// here leaves mConnected unchanged.
		if(mConnected) {		
			mTxCount += buffer.length;			
			mOutStream.write(buffer);
		}
	}
	
	/**
	 * offset is a byte count taken from index 0. A failed write marks the link disconnected
	 * and throws.
	 */
	public void write(byte[] buffer,int offset) throws IOException {
		if(mConnected) {
			mTxCount += offset;
			try {
				// Sends buffer[0] through buffer[offset-1].
				mOutStream.write(buffer,0,offset);			
			} catch (IOException e) {
				e.printStackTrace();					
				mConnected = false;
				throw e;
			}
		}
	}
	
	public void write(String s) throws IOException {
		if(mConnected) {		
			// The string is encoded with the platform default charset, both for counting and for
			// sending.
			mTxCount += s.getBytes().length;			
			mOutStream.write(s.getBytes());
		}
	}
	
	//用于tcp接收处理
	private class RxThread extends Thread {
	    public void run() {
			// A frame may span several reads, because the parser keeps its state between bytes.
			byte[] buffer = new byte[2*1024];
			while(mRxEnable) {
				try {
					if(mConnected) {
						// This blocks until data arrives and returns -1 at end of stream. When
						// close closes the socket, a blocked read throws, and the catch below ends
						// the thread.
						int count = mInStream.read(buffer);
						
						//处理接收到的数据包
						if(count > 0) {
							//统计信号
							mRxCount += count;
							//分析数据包
							for(int i=0;i<count;i++) {
								// When this returns true, m_pRxBuf holds the payload in its first
								// m_RxPackageDataCount bytes. It must be copied before the next
								// byte is parsed, because that byte may overwrite the buffer.
								if(mRxPackages.AnalyzePackage(buffer[i])) {
									OnRecvPackage(mRxPackages.m_pRxBuf, mRxPackages.m_RxPackageDataCount);
								}
							}
						}					
						else if(count < 0) {
							//对端关闭连接
							mConnected = false;
							break;
						}
					} 
					
				}catch (IOException e) {
					e.printStackTrace();
					mConnected = false;
					break;
				}
			}
	    }
	};
	
	//关闭设备
	public void close() throws IOException {
		// Does nothing if no socket was ever opened. It flushes pending output, stops the loop,
		// and joins the reader, so two reader threads never share the parser state.
		if(mSocket != null) {
			if(mOutStream != null) {
				mOutStream.flush();
			}
			mRxEnable = false;
			mSocket.close();
			if(mRxThread != null) {
				mRxThread.interrupt();
				try {
					mRxThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mConnected = false;
			mSocket = null;
			mRxThread = null;
		}
	}
	
	/**
	 * Each enabled port gets its own fresh copy of the frame, so ports never share an array. The
	 * method always returns 0.
	 */
	public int OnRecvPackage(byte[] buffer,int size)
	{
		mRxPackageCount++;
		//将数据包放入对应的端口接收链表
		for(TCANRxPort portObj : RxPortList) {
			if(portObj.mEnabled) {			
				synchronized(portObj) {
					//数据包落到接收链上
					if(portObj.mRxMsgList.isFull() == true) {
						portObj.mRxMsgList.removeFirst();
					}
					byte pData[] = new byte[size];
				    //将buffer中的size个数据依次取出付出到pData数组中去				    
					for(int i=0; i<size; pData[i]=buffer[i++]);
					portObj.mRxMsgList.addLast(pData);
					//唤醒所有等待接收数据包线程
					portObj.notify();
					//用于数据包接收处理
					if(portObj.mHandler != null) {
						// The message's what is RX_CAN_MSG and its obj is the same array that was
						// queued.
						portObj.mHandler.obtainMessage(RX_CAN_MSG, pData).sendToTarget();	//返回CAN接收线程						
					}
				}
			}
		}
		return 0;
	}
		
	//读取一幀 CAN数据包
	public CAN_msg ReadCANMsg(int port,int timeout) throws InterruptedException {
		CAN_msg msg = null;
		if(port < RxPortList.size()) {
			TCANRxPort portObj = RxPortList.get(port);
			synchronized(portObj) {
				if(portObj.mRxMsgList.isEmpty()) {
					//等待接收数据包
					portObj.wait(timeout);
					if(portObj.mRxMsgList.isEmpty()) {
						return null;
					}
				}
				byte[] buf = portObj.mRxMsgList.removeFirst();
				msg = new CAN_msg(buf);
			}
		}
		return msg;
	}
	
	/**
	 * Always frames the first 16 bytes of txmsg.getBytes(), so that array must hold at least 16
	 * bytes. Returns true when a frame was built and written without an IOException.
	 */
	public boolean WriteCANMsg(CAN_msg txmsg) {
		if(mConnected == false) return false;
		try {
			//组帧并发送
			if(mRxPackages.WritePackage(txmsg.getBytes(),0x10) > 0) {
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * After sending, this keeps reading and discards remote frames and frames whose low 24 id bits
	 * differ. For example, a txmsg.id of 0x01123456 accepts a reply with id 0x00123456. Each read
	 * gets the full timeout, so unrelated frames can stretch the total wait.
	 */
	public CAN_msg RequestCANMsg(int port,CAN_msg txmsg,int timeout) {		
		if(WriteCANMsg(txmsg)) {
			CAN_msg rxmsg;
			do{
				try {
					rxmsg = ReadCANMsg(port,timeout);
					if(rxmsg == null) return null;
				} catch (InterruptedException e) {
					e.printStackTrace();
					return null;
				}
			}while((rxmsg.type == CAN_FRAME.REMOTE_FRAME)
				||(((rxmsg.id)&0xffffff) != ((txmsg.id)&0xffffff)));
			return rxmsg;
		}		
		return null;
	}
	
	/**
	 * Same as above, but a reply is matched against rxid instead of the id that was sent.
	 */
	public CAN_msg RequestCANMsg(int port,CAN_msg txmsg,int rxid,int timeout) {
		if(WriteCANMsg(txmsg)) {
			CAN_msg rxmsg;
			do{
				try {
					rxmsg = ReadCANMsg(port,timeout);
					if(rxmsg == null) return null;
				} catch (InterruptedException e) {
					e.printStackTrace();
					return null;
				}
			}while((rxmsg.type == CAN_FRAME.REMOTE_FRAME)
				||(((rxmsg.id)&0xffffff) != ((rxid)&0xffffff)));
			return rxmsg;
		}		
		return null;
	}
	
	/**
	 * Sends a remote frame carrying txid, then waits for a non-remote reply whose low 24 id bits
	 * equal those of rxid.
	 */
	public CAN_msg RequestCANMsg(int port,int txid,int rxid,int timeout) {
		CAN_msg txmsg = new CAN_msg();
		txmsg.id = txid;
		txmsg.type = CAN_FRAME.REMOTE_FRAME;
		if(WriteCANMsg(txmsg)) {
			CAN_msg rxmsg;
			do{
				try {
					rxmsg = ReadCANMsg(port,timeout);
					if(rxmsg == null) return null;
				} catch (InterruptedException e) {
					e.printStackTrace();
					return null;
				}
			}while((rxmsg.type == CAN_FRAME.REMOTE_FRAME)
				   ||(((rxmsg.id)&0xffffff) != ((rxid)&0xffffff)));
			return rxmsg;
		}	
		return null;
	}
	
	/**
	 * Sends a remote frame carrying txid, then waits for a non-remote reply with the same low 24
	 * id bits.
	 */
	public CAN_msg RequestCANMsg(int port,int txid,int timeout) {
		CAN_msg txmsg = new CAN_msg();
		txmsg.id = txid;
		txmsg.type = CAN_FRAME.REMOTE_FRAME;
		if(WriteCANMsg(txmsg)) {
			CAN_msg rxmsg;
			do{
				try {
					rxmsg = ReadCANMsg(port,timeout);
					if(rxmsg == null) return null;
				} catch (InterruptedException e) {
					e.printStackTrace();
					return null;
				}
			}while((rxmsg.type == CAN_FRAME.REMOTE_FRAME)
				   ||(((rxmsg.id)&0xffffff) != ((txid)&0xffffff)));
			return rxmsg;
		}	
		return null;
	}
	
	/**
	 * Its parse state lives in fields and persists across AnalyzePackage calls, which only the
	 * reader thread makes. WritePackage keeps no parse state.
	 */
	private class PackageProcessor {
		///////////////////////////////////////////////////
		//属性成员定义
		///////////////////////////////////////////////////
		byte USART_LastByte = 0;			//最近接收包的一个字节
		/**
		 * This is set by two consecutive 0xAA bytes. Only while it is set are bytes stored and
		 * summed.
		 */
		boolean USART_BeginFlag = false;	//接收到包头的一个字0xAA
		boolean USART_CtrlFlag = false;		//接收到帧控制码0xA5
		int USART_RevOffset = 0;			//接收缓冲区偏移量
		byte CheckSum = 0;					//接收包的校验和
		//接收数据区
		static final int m_MaxPackageSize = 1024;	//串口帧数据的最大长度
		public int m_RxPackageDataCount = 0;	//接收包数据的长度
		public byte m_pRxBuf[] = new byte[m_MaxPackageSize];
		
		static final byte m_FrameHead = (byte)0xAA;			//帧头信息
		static final byte m_FrameTail = (byte)0x55;			//帧尾信息
		static final byte m_FrameCtrl = (byte)0xA5;			//帧控制码
		
		///////////////////////////////////////////////////
		//接收及发送数据包解析函数
		///////////////////////////////////////////////////
		//分析字符流中的數據包(接收的数据包)
		public boolean AnalyzePackage(byte Byte) {
			// Two 0xAA bytes in a row restart the frame even in the middle of one. An escaped 0xAA
			// cannot trigger this, because the escape path stores 0xA5 as the last byte.
			if((Byte == m_FrameHead)
				&& (USART_LastByte == m_FrameHead))	{
				//AA,AA 出现，表示要串口帧开始
				USART_RevOffset = 0; //从新开始接收
				USART_BeginFlag = true;//接收到帧头
				CheckSum = 0;
				USART_LastByte  = Byte;
				return false;
			}
				
			
			// After 1024 stored bytes the partial frame is dropped and collection restarts at
			// offset 0. The byte that triggered the restart is not stored.
			if(USART_RevOffset >= m_MaxPackageSize) { 	//如果接收的位数达到最大缓冲长度 
				USART_RevOffset = 0; 					//从新开始接收 
				USART_BeginFlag = true;
				CheckSum = 0;
				USART_LastByte  = Byte;
				return false;                          
			}
			
			// Example: the wire bytes AA AA 01 02 03 55 55 store 01 02 03 55, giving offset 4 and
			// sum 0x5B. Here the offset drops to 3 and the count becomes 2. The sum becomes
			// 0x5B-0x55-0x03=0x03, which equals buf[2], so this returns true with payload 01 02.
			if(  (Byte == m_FrameTail) 
				  && (USART_LastByte == m_FrameTail) 
					&& USART_BeginFlag) { 
				//55 55 出现，表示要串口帧结束
				//除去包尾
				USART_RevOffset--;				
				// Below 1 there is no room even for the checksum byte. An offset of exactly 1
				// yields an empty payload.
				if(USART_RevOffset < 1) {
					//帧长度不足,丢弃该帧
					USART_LastByte = Byte;
					USART_BeginFlag = false;
					CheckSum = 0;
					return false;
				}
				m_RxPackageDataCount = USART_RevOffset-1;
				//减去已计入校验和的一个包尾字节0x55
				CheckSum -= m_FrameTail;				
				//校验和计算中除去校验和本身 	
				CheckSum -= m_pRxBuf[m_RxPackageDataCount];
				//最近接收数据
				USART_LastByte = Byte; 		
				USART_BeginFlag = false; //帧接收结束
				if(CheckSum == m_pRxBuf[m_RxPackageDataCount]) {//校验和计算 
					CheckSum = 0; 
					return true;
				} else {//校验和错误
					CheckSum = 0;
					return false; 
				}
			}				
			
			USART_LastByte = Byte; 		
			if(USART_BeginFlag) {			
				if(USART_CtrlFlag) {
					//如果前一个字节是帧控制
					m_pRxBuf[USART_RevOffset++] = Byte;
					CheckSum += Byte;
					USART_CtrlFlag = false;
					// Recording 0xA5 here, rather than the escaped byte, stops an escaped 0xAA or
					// 0x55 from pairing with the next byte as a frame head or tail.
					USART_LastByte = m_FrameCtrl;
				}
				else {
					if(Byte ==  m_FrameCtrl) {
						//如果是帧控制字，转类型
						USART_CtrlFlag = true;
					}	else {
						//接收到帧头之后的非帧控字都接收
						m_pRxBuf[USART_RevOffset++] = Byte;
						CheckSum += Byte;
					}
				}
			}
			return false;
		}
		
		//定义数据发送函数
		public int WritePackage(byte[] pdata,int length) throws IOException {
			
			// Worst case is 2*length bytes when every data byte is escaped, plus 2 head bytes, 2
			// for an escaped checksum and 2 tail bytes, which fits.
			byte pTxBuf[] = new byte[2*length+8];
			int TxCount = 0;
			
			if(pdata!=null)
			{
				//定义包头
				pTxBuf[TxCount++] = m_FrameHead;
				pTxBuf[TxCount++] = m_FrameHead;
				//将数据加入到缓冲区中
				byte CheckSum = 0;
				// The 0xA5 escape byte is not summed, which matches the receiver, since it only
				// sums the bytes it stores.
				for(int i=0;i<length;i++)
				{
					//重要问题;判断是否含有数据包标志码
					if((pdata[i] == m_FrameCtrl)
						|| (pdata[i] == m_FrameHead)
						|| (pdata[i] == m_FrameTail))
					{
						pTxBuf[TxCount++] = m_FrameCtrl;
					}
					pTxBuf[TxCount++] = pdata[i];
					CheckSum += pdata[i];
				}
				
				//计算校验码
				if((CheckSum == m_FrameCtrl)
					|| (CheckSum == m_FrameHead)
					|| (CheckSum == m_FrameTail))
				{
					pTxBuf[TxCount++] = m_FrameCtrl;
				}
				pTxBuf[TxCount++] = CheckSum;
				//定义包尾
				pTxBuf[TxCount++] = m_FrameTail;
				pTxBuf[TxCount++] = m_FrameTail;
				
				//向串口发送数据
				write(pTxBuf,TxCount);
				//统计发送包数
				mTxPackageCount++;
			}
			// Returns 0 for null data. Otherwise it returns the frame length: for 16 payload bytes
			// with nothing escaped, 2+16+1+2=21.
			return TxCount;
		}
	}
	///////////////////////////////////////////////////////////////////////////////
	//CAN BUS 消息格式
	///////////////////////////////////////////////////////////////////////////////
	public enum CAN_FRAME {
		/**
		 * RequestCANMsg sends REMOTE_FRAME when given only ids, and skips received frames of that
		 * type while waiting for a reply.
		 */
		DATA_FRAME ,
		REMOTE_FRAME ,
	};
	
	public enum CAN_FORMAT {
		STANDARD_FORMAT, 
		EXTENDED_FORMAT
	};
}
