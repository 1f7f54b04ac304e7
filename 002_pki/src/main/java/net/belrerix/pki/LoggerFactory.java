/*
 * Decides once, when the class loads, whether logging is on, then hands out SLF4J-backed loggers
 * or a shared null logger.
 */
package net.belrerix.pki;

public class LoggerFactory {
	
	static boolean isLogEnabled=true;
	
	static{
		String enabledText=System.getProperty("net.belrerix.pki.log.enabled");
		// On Android, logging is off unless both the system property and the environment variable
		// are "true"; elsewhere it is on unless either one is "false".
		if(isAndroid()){
			if("true".equalsIgnoreCase(enabledText)){
				isLogEnabled=true;
			}else{
				isLogEnabled=false;
			}
		
			if(isLogEnabled){
				String envText=Util.getenv("BelrerixJCryptoLogEnabled");
				if(!"true".equalsIgnoreCase(envText)){
					isLogEnabled=false;
				}
			}
		}else{
			if("false".equalsIgnoreCase(enabledText)){
				isLogEnabled=false;
			}else{
				isLogEnabled=true;
			}
		
			if(isLogEnabled){
				String envText=Util.getenv("BelrerixJCryptoLogEnabled");
				if("false".equalsIgnoreCase(envText)){
					isLogEnabled=false;
				}
			}
		}
	}
	
	private static boolean isAndroid(){
		// Any JVM whose vendor string contains "android", ignoring case, counts as Android.
		String vendor=System.getProperty("java.vm.vendor");
		if(vendor==null){
			return false;
		}
		
		vendor=vendor.toLowerCase();
		if(vendor.indexOf("android")==-1){
			return false;
		}
		return true;
	}
	
	private LoggerFactory(){
		
	}
	
	public static Logger getLogger(Class clazz) {
		if (isLogEnabled) {
			return new Slf4JLogger(org.slf4j.LoggerFactory.getLogger(clazz));
		} else {
			return NullLogger.getInstance();
		}
	}
}
