/*
 * Decides whether the library logs, and hands out either an SLF4J-backed logger or the shared
 * no-op logger. The decision is made once in the static block. On Android, logging is on only when
 * both the system property and the environment variable say "true". Elsewhere it is on unless
 * either one says "false".
 */
package net.belrerix.pki;

public class LoggerFactory 
{
	static boolean isLogEnabled = true; 
	static
	{
		String value = System.getProperty("net.belrerix.pki.log.enabled");
		if (LoggerFactory.isAndroid())
		{
			//Android如果没有初始化,禁用log	
			if ("true".equalsIgnoreCase(value))
			{
				LoggerFactory.isLogEnabled = true;
			}
			else
			{
				LoggerFactory.isLogEnabled = false;
			}			
			if (LoggerFactory.isLogEnabled)
			{
				value = Util.getenv("BelrerixJCryptoLogEnabled");
				if (!"true".equalsIgnoreCase(value))
				{
					//环境变量没打开，关闭
					LoggerFactory.isLogEnabled = false;
				}
			}
		}
		else
		{
			//非Android，默认开启
			if ("false".equalsIgnoreCase(value))
			{
				LoggerFactory.isLogEnabled = false;
			}
			else
			{
				LoggerFactory.isLogEnabled = true;
			}
			if (LoggerFactory.isLogEnabled)
			{
				value = Util.getenv("BelrerixJCryptoLogEnabled");
				if ("false".equalsIgnoreCase(value))
				{
					//环境变量选项强制关闭
					LoggerFactory.isLogEnabled = false;
				}
			}			
		}
	}
	
	private static boolean isAndroid()
	{
		String vendor = System.getProperty("java.vm.vendor");
		if (vendor == null)
		{
			return false;
		}
		vendor = vendor.toLowerCase();
		// Any vendor string that contains "android", in any letter case, counts as Android; a
		// missing property does not.
		if (vendor.indexOf("android") == -1)
		{
			return false;
		}
		return true;
	}
	
	private LoggerFactory()
	{
	}
	
	public static Logger getLogger(Class clazz)
	{
		// The flag is read on each call, so a logger that was already handed out keeps the choice
		// made when it was created.
		if (LoggerFactory.isLogEnabled)
		{
			return new Slf4JLogger(org.slf4j.LoggerFactory.getLogger(clazz));
		}
		return NullLogger.getInstance();
	}
}
