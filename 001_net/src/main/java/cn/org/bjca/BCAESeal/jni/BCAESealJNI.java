/*
 * Exposes operations of the native library "BCAESealJNI" as a singleton: seal signing and
 * verification, USB key and seal queries, Base64 and hashing. The static block loads the library
 * once at class load. If that attempt throws an Exception, a flag is set, and getInstance retries
 * the load before it returns the instance. All the real work happens in the native methods.
 */
package cn.org.bjca.BCAESeal.jni;

/**
 * 
 * @ClassName: BCAESealJNI
 * @Description: Java的JNI接口类
 */
public class BCAESealJNI {
	
	/**
	 * True when the class-load attempt threw an Exception; getInstance reads it to decide whether
	 * to load again.
	 */
	private  static boolean hasEorror=false;
	static {
		try {
			loadLibrary();
			hasEorror=false;
		} catch (Exception e) {
			hasEorror=true;
			System.out.println(e);
		}
		
	}
	private static BCAESealJNI instance;
	private BCAESealJNI() {
		
	}

	/**
	 * 
	 * @Title: getInstance
	 * @Description: 获取BCAESealJNI类的实例，用于类本身的方法调用(单例)
	 */
	public static BCAESealJNI getInstance() {
		// If this retry throws, the RuntimeException goes to the caller and the flag stays true,
		// so the next call retries again.
		if(hasEorror){
			loadLibrary();
			hasEorror=false;
		}
		// Created on the first call and returned on every later call.
		if (null == instance) {
			instance = new BCAESealJNI();
		}
		return instance;
	}

	/**
	 * 
	 * @Title: loadLibrary
	 * @Description: 加载BCAESeal动态链接库
	 */
	private static void loadLibrary() {
		try {
			System.loadLibrary("BCAESealJNI");
		} catch (Exception e) {
			
			// Wraps the failure so callers get an unchecked exception whose cause is the original.
			throw new RuntimeException("BCAESeal加载失败!", e);
			
		}
	}
	/**
	 * 
	 * @Title: Sign
	 * @Description: 使用BCA印章对数据进行签名
	 */
	public native String Sign(String toSignData);
	
	/**
	 * 
	 * @Title: Verify
	 * @Description: 验证BCA印章对数据的签名
	 */
	public native boolean Verify(String base64SealVerifyData, String base64SealVerifyCert);
	
	/**
	 * 
	 * @Title: IsKeyReady
	 * @Description: 判断USB-KEY是否就绪
	 */
	public native boolean IsKeyReady();
	
	/**
	 * 
	 * @Title: GetESealPic
	 * @Description: 获取USB-KEY中印章图片的base64字符串
	 */
	public native String GetESealPic(String ESealId);
	
	/**
	 * 
	 * @Title: Base64Encode
	 * @Description: BASE64编码
	 */
	public native String Base64Encode(byte[] sourceData);
	
	/**
	 * 
	 * @Title: Base64Decode
	 * @Description: BASE64解码
	 */
	public native byte[] Base64Decode(String sourceData);
	
	/**
	 * 
	 * @Title: HashData
	 * @Description: 对数据直接做摘要
	 */
	public native byte[] HashData(byte[] sourceData);

	/**
	 * The int selects what to return; its values are defined by the native library.
	 */
	public native String GetUsbkeyInfo(int request);
	
	/**
	 * 
	 * @Title: GetESealCertInfo
	 * @Description: 获取USB-KEY中印章证书的信息
	 */
	public native String GetESealCertInfo(String ESealId, int request);
	
	public native String GetESealTimeInfo(String ESealId);
	
	public native String GetESealUserInfo(String ESealId);
	
	public native boolean CheckRemoveRight(String Password);
	
	public native boolean OpenCert(String path);

	public native String ReSignESeal(String sealId, String SealData);
	
	public native boolean Login(String pin, String sealId);
	
	public native String GetKeyPic();

	/**
	 * Manual check: builds an instance directly, bypassing getInstance, then queries key readiness
	 * and prints the library search path and the key picture string.
	 */
	public static void main(String[] args) {
		String strTemp = "123";
		BCAESealJNI t = new BCAESealJNI();
		t.IsKeyReady();

		System.out.println(System.getProperty("java.library.path"));
		System.out.println(t.GetKeyPic());
	}

}
