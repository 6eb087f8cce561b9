package inmotion;

import inmotion.Common.Common;

/**
 * @描述 	车辆信息类，实时解析后的数据
 * 
 * */
public class CarData {
	/**
	 * Single shared instance, created on the first getCarData call; the null check takes no lock.
	 */
	private static CarData carData = null;
	
	/**
	 * These defaults hold until parsed data arrives; the settings screen reads speedMax 15 and
	 * sensitivity 100 before any reply.
	 */
	private Common.MODE mode = Common.MODE.general;
	private Common.WORK_MODE work_mode = Common.WORK_MODE.shutdown;
	private double speed = 0;			//速度
	private double angle = 0;				//倾角
	private double viameter = 0;		//里程
	/**
	 * The settings screen picks the battery icon from this; a value below 0 sets no icon.
	 */
	private int battery = 0;				//电池电量
	private double power = 0;				//当前功率
	private double averageSpeed = 0;//平均速度
	private int	speedMax = 15;		//最大速度
	/**
	 * The settings screen accepts 20 to 200; any value outside that range is shown as 200.
	 */
	private int	sensitivity = 100;	//灵敏度
	/**
	 * The settings screen shows values from -5 to 5 and clamps anything outside to those ends.
	 */
	private int	anglez;							//倾角修正值
	/**
	 * The settings screen treats 1 as on and any other value as off, and does the same for
	 * lightOnOff.
	 */
	private int GPSOnOff;						//GPS开关量
	private int soundOnOff;					//声音开关
	private int lightOnOff;					//灯光开关
		
	private CarData(){}
	
	/**
	 * @描述 	返回单例模式 CarData类
	 * @return 	返回 CarData类
	 * */
	public static CarData getCarData(){
		// Every caller gets the same object, so a setter here changes what every screen reads.
		if (carData == null) {
			carData = new CarData();
		}
		
		return carData;
	}
	
	/**
	 * @描述 	设置模式（常规、运动）
	 * @param 	mode 	模式（常规、运动）
	 * @return  void	
	 * */
	public void setMode(Common.MODE mode){
		this.mode = mode;
	}
	
	/**
	 * @描述 	获取模式（常规、运动）
	 * @return  返回 模式（常规、运动）
	 * */
	public Common.MODE getMode(){
		return mode;
	}
	
	/**
	 * @描述 	设置工作模式（运行、停止、待机、锁车、关机）
	 * @param 	work_mode 	工作模式（运行、停止、待机、锁车、关机）
	 * @return  void	
	 * */
	public void setWORK_MODE(Common.WORK_MODE work_mode){
		this.work_mode = work_mode;
	}
	
	/**
	 * @描述 	获取工作模式（运行、停止、待机、锁车、关机）
	 * @return  返回 工作模式（运行、停止、待机、锁车、关机）
	 * */
	public Common.WORK_MODE getWORK_MODE(){
		return work_mode;
	}
	
	/**
	 * @描述 	设置车速
	 * @param		speed 	车速
	 * @return  void
	 * */
	public void setSpeed(double speed){
		this.speed = speed;
	}
	
	/**
	 * @描述 	获取车速
	 * @return  返回车速
	 * */
	public double getSpeed(){
		return speed;
	}
	
	/**
	 * @描述 	设置倾角
	 * @param		angle 	倾角
	 * @return  void
	 * */
	public void setAngle(double angle){
		this.angle = angle;
	}
	
	/**
	 * @描述 	获取倾角
	 * @return  返回倾角
	 * */
	public double getAngle(){
		return angle;
	}
	
	/**
	 * @描述 	设置里程
	 * @param		viameter 	里程
	 * @return  void
	 * */
	public void setViameter(double viameter){
		this.viameter = viameter;
	}
	
	/**
	 * @描述 	获取里程
	 * @return  返回里程
	 * */
	public double getViameter(){
		return viameter;
	}
	
	/**
	 * @描述 	设置电池电量
	 * @param		battery 	电池电量
	 * @return  void
	 * */
	public void setBattery(int battery){
		this.battery = battery;
	}
	
	/**
	 * @描述 	获取电池电量
	 * @return  返回电池电量
	 * */
	public int getBattery(){
		return battery;
	}
	
	/**
	 * @描述 	设置功率
	 * @param		power 	功率
	 * @return  void
	 * */
	public void setPower(double power){
		this.power = power;
	}
	
	/**
	 * @描述 	获取功率
	 * @return  返回功率
	 * */
	public double getPower(){
		return power;
	}
	
	/**
	 * @描述 	设置平均速度
	 * @param	averageSpeed 	平均速度
	 * @return  void
	 * */
	public void setAverageSpeed(double averageSpeed){
		this.averageSpeed = averageSpeed;
	}
	
	/**
	 * @描述 	获取平均速度
	 * @return  返回平均速度
	 * */
	public double getAverageSpeed(){
		return averageSpeed;
	}
	
	/**
	 * @描述 	设置最大速度
	 * @param	speedMax 	速度
	 * @return  void
	 * */
	public void setSpeedMax(int speedMax){
		this.speedMax = speedMax;
	}
	
	/**
	 * @描述 	获取最大速度
	 * @return  返回最大速度
	 * */
	public int getSpeedMax(){
		return speedMax;
	}
	
	/**
	 * @描述 	设置灵敏度
	 * @param	sensitivity 	灵敏度
	 * @return  void
	 * */
	public void setSensitivity(int sensitivity){
		this.sensitivity = sensitivity;
	}
	
	/**
	 * @描述 	获取灵敏度
	 * @return  返回灵敏度
	 * */
	public int getSensitivity(){
		return sensitivity;
	}
	
	/**
	 * @描述 	设置倾角修正值
	 * @param	anglez 	倾角修正值
	 * @return  void
	 * */
	public void setAnglez(int anglez){
		this.anglez = anglez;
	}
	
	/**
	 * @描述 	获取倾角修正值
	 * @return  返回倾角修正值
	 * */
	public int getAnglez(){
		return anglez;
	}
	
	/**
	 * @描述 	设置GPS开关量
	 * @param	GPSOnOff 	GPS开关量
	 * @return  void
	 * */
	public void setGPSOnOff(int GPSOnOff){
		this.GPSOnOff = GPSOnOff;
	}
	
	/**
	 * @描述 	获取GPS开关量
	 * @return  返回GPS开关量
	 * */
	public int getGPSOnOff(){
		return GPSOnOff;
	}
	
	/**
	 * @描述 	设置声音开关量
	 * @param	soundOnOff 	音量开关量
	 * @return  void
	 * */
	public void setSoundOnOff(int soundOnOff){
		this.soundOnOff = soundOnOff;
	}
	
	/**
	 * @描述 	获取声音开关量
	 * @return  返回声音开关量
	 * */
	public int getSoundOnOff(){
		return soundOnOff;
	}
	
	/**
	 * @描述 	设置灯光开关量
	 * @param	lightOnOff 	灯光开关量
	 * @return  void
	 * */
	public void setLightOnOff(int lightOnOff){
		this.lightOnOff = lightOnOff;
	}
	
	/**
	 * @描述 	获取灯光开关量
	 * @return  返回灯光开关量
	 * */
	public int getLightOnOff(){
		return lightOnOff;
	}
}
