/*
 * Routes text messages to five separate rolling log files (debug, system, error, access and
 * manage), each written by its own logger object. Each logger is built on first use from a
 * LoggerRes holding the file path (getLogPath() plus the file name), a maximum file size and a
 * backup count. The static block sets the default directory, and the static setters change path,
 * names and limits. Those values are read only when a logger is first built, so a change reaches
 * only loggers not yet created. Debug output is dropped unless setDebug(true) has been called.
 */
package bjca.org.util;

import bjca.org.util.exceptions.LoggerException;
import bjca.org.util.log.AccessLogger;
import bjca.org.util.log.DebugLogger;
import bjca.org.util.log.ErrorLogger;
import bjca.org.util.log.LoggerRes;
import bjca.org.util.log.ManageLogger;
import bjca.org.util.log.SystemLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

public class LoggerUtil {

    /**
     * Each logger field stays null until its log method first runs; if construction throws, it
     * stays null and the next call tries to build it again.
     */
    private static DebugLogger debugLog = null;
    private static ManageLogger manageLog = null;
    private static SystemLogger systemLog = null;
    private static AccessLogger accessLog = null;
    private static ErrorLogger errorLog = null;

    /**
     * Prefix that file names are appended to directly, so any value must end with a separator,
     * e.g. "<config>/logs/" + "debug.log".
     */
    private static String logPath = "";
    static {
        // 首先得到这个系统的分隔符
        StringBuffer confSB = null;
        // With "/" as separator this yields rootPath + "/logs/", the default directory used until
        // setLogPath is called.
        String separator = GetPathUtil.getOsFileSeparator();
        String rootPath = GetPathUtil.getConfigPath();

        confSB = new StringBuffer(String.valueOf(rootPath));
        confSB.append(separator);
        confSB.append("logs");
        confSB.append(separator);
        logPath = confSB.toString();

        System.out.println("Default log path == " + logPath);
    }

    /**
     * False by default, so both debuglog overloads return without building a logger or writing
     * anything.
     */
    private static boolean isDebug = false;
    /**
     * Size limits are strings passed unchanged to LoggerRes.setMaxFileSize; the file counts go to
     * setMaxBackupIndex.
     */
    private static String maxDebugLogFileSize = "10000kb";
    private static int maxDebugLogFileNumber = 100;
    private static String maxManageLogFileSize = "10000kb";
    private static int maxManageLogFileNumber = 100;
    private static String maxSystemLogFileSize = "10000kb";
    private static int maxSystemLogFileNumber = 100;
    private static String maxErrorLogFileSize = "10000kb";
    private static int maxErrorLogFileNumber = 100;
    private static String maxAccessLogFileSize = "10000kb";
    private static int maxAccessLogFileNumber = 100;

    /**
     * File names for the system, debug and error logs; the access and manage logs use the fixed
     * names "access.log" and "manage.log" in their methods.
     */
    private static String systemName = "system.log";
    private static String debugName = "debug.log";
    private static String errorName = "error.log";
    /**
     * One monitor per logger that is built inside a synchronized block; managelog uses none.
     */
    private static Object objLockDebug = new Object();
    private static Object objLockSystem = new Object();
    private static Object objLockError = new Object();
    private static Object objLockAccess = new Object();

    /**
     * Checking the debug flag first means debug.log is never created while debug output is off.
     */
    public static void debuglog(String message) {
        if (!isDebug) {
        	return;
        	}
        // First use: assemble the configuration from the current path, name and limits, then
        // construct the logger.
        if (debugLog == null) {
            synchronized (objLockDebug) {
                LoggerRes res = new LoggerRes();
                res.setLogFile(getLogPath()+debugName);
                res.setLoggerName("debug");
                res.setMaxFileSize(maxDebugLogFileSize);
                res.setMaxBackupIndex(maxDebugLogFileNumber);
                try {
                    debugLog = new DebugLogger(res);
                } catch (LoggerException e) {
                	e.printStackTrace();
                }
            }
        }
        // Needed because construction above may have failed and left the field null.
        if(debugLog != null)
                debugLog.Log(message);
    }
    
    /**
     * Renders the stack trace into memory through a PrintStream over a byte buffer, then logs the
     * text and the trace as two separate entries; tr must not be null.
     */
    public static void debuglog(String log, Throwable tr)
    {
    	if (!isDebug) {
        	return;
        }
    	 ByteArrayOutputStream bao=new ByteArrayOutputStream();
    	 PrintStream out=new PrintStream(bao);
    	 tr.printStackTrace(out); 
    	 debuglog(log);
    	 debuglog(bao.toString());
    }

    /**
     * Same lazy build-then-write pattern as debuglog, but it runs whatever the debug flag is set
     * to.
     */
    public static void systemlog(String message) {
        if (systemLog == null) {
            synchronized (objLockSystem) {
                LoggerRes res = new LoggerRes();
                res.setLogFile(getLogPath()+systemName);
                res.setLoggerName("system");
                res.setMaxFileSize(maxSystemLogFileSize);
                res.setMaxBackupIndex(maxSystemLogFileNumber);
                res.setHeader("");
                try {
                    systemLog = new SystemLogger(res);
                } catch (LoggerException e) {
                	e.printStackTrace();
                }
            }
        }
        if(systemLog != null)
            systemLog.Log(message);
    }
    
   
  
   /**
    * Writes log first, then the full stack trace of tr as a second system-log entry.
    */
   public static void  systemlog(String log, Throwable tr){
	  
	   ByteArrayOutputStream bao=new ByteArrayOutputStream();
	   PrintStream out=new PrintStream(bao);
	   tr.printStackTrace(out);
	   systemlog(log);
	   systemlog(bao.toString());
   }
   
   /**
    * Same two-entry layout as systemlog(String, Throwable), but written to the error log.
    */
   public static void  errorlog(String log, Throwable tr)
   {
	   ByteArrayOutputStream bao=new ByteArrayOutputStream();
	   PrintStream out=new PrintStream(bao);
	   tr.printStackTrace(out);
	   errorlog(log);
	   errorlog(bao.toString());
   }
   
   public static void errorlog(String message) {
        if (errorLog == null) {
            synchronized (objLockError) {
                LoggerRes res = new LoggerRes();
                res.setLogFile(getLogPath()+errorName);
                res.setLoggerName("error");
                res.setMaxFileSize(maxErrorLogFileSize);
                res.setMaxBackupIndex(maxErrorLogFileNumber);
                res.setHeader("");
                try {
                    errorLog = new ErrorLogger(res);
                } catch (LoggerException e) {
                    e.printStackTrace();
                }
            }
        }
        if(errorLog != null) errorLog.Log(message);
    }

    /**
     * Builds the access logger on first use with the fixed file name "access.log".
     */
    public static void accesslog(String message) {
        if (accessLog == null) {
            synchronized (objLockAccess) {
                LoggerRes res = new LoggerRes();
                res.setLogFile(getLogPath()+"access.log");
                res.setLoggerName("access");
                res.setMaxFileSize(maxAccessLogFileSize);
                res.setMaxBackupIndex(maxAccessLogFileNumber);
                res.setHeader("");
                try {
                    accessLog = new AccessLogger(res);
                } catch (LoggerException e) {
                    e.printStackTrace();
                }
            }
        }
        if(accessLog != null) accessLog.Log(message);
    }

    /**
     * On construction failure this returns early, because the write below has no null check.
     */
    public static void managelog(String message) {
        if (manageLog == null) {
            LoggerRes res = new LoggerRes();
            res.setLogFile(getLogPath()+"manage.log");
            res.setLoggerName("manage");
            res.setMaxFileSize(maxManageLogFileSize);
            res.setMaxBackupIndex(maxManageLogFileNumber);
            res.setHeader("");
            try {
                manageLog = new ManageLogger(res);
            } catch (LoggerException e) {
                e.printStackTrace();
                return;
            }
        }
        manageLog.Log(message);
    }

	public static boolean isDebug() {
		return isDebug;
	}

	public static void setDebug(boolean isDebug) {
		LoggerUtil.isDebug = isDebug;
	}

	/**
	 * Creates the directory with File.mkdir when it is missing and ignores the result; mkdir makes
	 * only the last level, so the parent must already exist.
	 */
	public static String getLogPath() {
		File f = new File(logPath);
		if(!f.exists())
			f.mkdir();
		return logPath;
	}

	/**
	 * Affects only loggers that have not been built yet.
	 */
	public static void setLogPath(String logPath) {
		LoggerUtil.logPath = logPath;
	}

	public static int getMaxAccessLogFileNumber() {
		return maxAccessLogFileNumber;
	}

	/**
	 * This and the other limit setters take effect only for a logger built after the call.
	 */
	public static void setMaxAccessLogFileNumber(int maxAccessLogFileNumber) {
		LoggerUtil.maxAccessLogFileNumber = maxAccessLogFileNumber;
	}

	public static String getMaxAccessLogFileSize() {
		return maxAccessLogFileSize;
	}

	public static void setMaxAccessLogFileSize(String maxAccessLogFileSize) {
		LoggerUtil.maxAccessLogFileSize = maxAccessLogFileSize;
	}

	public static int getMaxDebugLogFileNumber() {
		return maxDebugLogFileNumber;
	}

	public static void setMaxDebugLogFileNumber(int maxDebugLogFileNumber) {
		LoggerUtil.maxDebugLogFileNumber = maxDebugLogFileNumber;
	}

	public static String getMaxDebugLogFileSize() {
		return maxDebugLogFileSize;
	}

	public static void setMaxDebugLogFileSize(String maxDebugLogFileSize) {
		LoggerUtil.maxDebugLogFileSize = maxDebugLogFileSize;
	}

	public static int getMaxErrorLogFileNumber() {
		return maxErrorLogFileNumber;
	}

	public static void setMaxErrorLogFileNumber(int maxErrorLogFileNumber) {
		LoggerUtil.maxErrorLogFileNumber = maxErrorLogFileNumber;
	}

	public static String getMaxErrorLogFileSize() {
		return maxErrorLogFileSize;
	}

	public static void setMaxErrorLogFileSize(String maxErrorLogFileSize) {
		LoggerUtil.maxErrorLogFileSize = maxErrorLogFileSize;
	}

	public static int getMaxManageLogFileNumber() {
		return maxManageLogFileNumber;
	}

	public static void setMaxManageLogFileNumber(int maxManageLogFileNumber) {
		LoggerUtil.maxManageLogFileNumber = maxManageLogFileNumber;
	}

	public static String getMaxManageLogFileSize() {
		return maxManageLogFileSize;
	}

	public static void setMaxManageLogFileSize(String maxManageLogFileSize) {
		LoggerUtil.maxManageLogFileSize = maxManageLogFileSize;
	}

	public static int getMaxSystemLogFileNumber() {
		return maxSystemLogFileNumber;
	}

	public static void setMaxSystemLogFileNumber(int maxSystemLogFileNumber) {
		LoggerUtil.maxSystemLogFileNumber = maxSystemLogFileNumber;
	}

	public static String getMaxSystemLogFileSize() {
		return maxSystemLogFileSize;
	}

	public static void setMaxSystemLogFileSize(String maxSystemLogFileSize) {
		LoggerUtil.maxSystemLogFileSize = maxSystemLogFileSize;
	}
    
	public static String getSystemName() {
		return systemName;
	}

	/**
	 * Renaming affects only a logger not yet built; the name is appended to getLogPath() without a
	 * separator.
	 */
	public static void setSystemName(String systemName) {
		LoggerUtil.systemName = systemName;
	}

	public static String getDebugName() {
		return debugName;
	}

	public static void setDebugName(String debugName) {
		LoggerUtil.debugName = debugName;
	}

	public static String getErrorName() {
		return errorName;
	}

	public static void setErrorName(String errorName) {
		LoggerUtil.errorName = errorName;
	}

}
