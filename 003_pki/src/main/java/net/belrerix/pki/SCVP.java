/*
 * Bridges SCVP certificate validation and path discovery to a native library through long handles.
 * The static DPV turns its Java arguments into UTF-8 bytes, 0/1 flags and handles, then returns
 * the native integer result unchanged. The instance DPD gets a list of certificate handles from
 * native code and wraps each one in a Certificate. If a wrap fails, DPD frees what it has built
 * and returns null. getRootCerts and getRevokeInfoSource read instance arrays that no shown Java
 * code assigns, and return null when those arrays are absent.
 */
package net.belrerix.pki;

import java.io.UnsupportedEncodingException;

public final class SCVP{ 

	/**
	 * Want-back and response-flag constants are distinct powers of two, so several can be OR-ed
	 * into one int argument; for example WANTBACK_TYPE_CERT_PATH|WANTBACK_TYPE_REVOCATION_INFO is
	 * 5.
	 */
	public static final int WANTBACK_TYPE_CERT_PATH=1;
	public static final int WANTBACK_TYPE_ALL_CERT_PATHS=2;
	public static final int WANTBACK_TYPE_REVOCATION_INFO=4;
	public static final int WANTBACK_TYPE_EE_REVOCATION_INFO=8;
	public static final int WANTBACK_TYPE_CAS_REVOCATION_INFO=16;
	public static final int RESPONSE_FLAGS_FULL_REQUEST_IN_RESPONSE=1;
	public static final int RESPONSE_FLAGS_RESPONSE_VALIDATION_POL_BY_REF=2;
	public static final int RESPONSE_FLAGS_PROTECT_RESPONSE=4;
	public static final int RESPONSE_FLAGS_CACHED_RESPONSE=8;
	/**
	 * Certificate status codes are consecutive values from 1 to 4, not bit flags, so they cannot
	 * be combined.
	 */
	public static final int CERT_STATUS_GOOD=1;
	public static final int CERT_STATUS_CONSTRUCT_FAIL=2;
	public static final int CERT_STATUS_NOT_VALID=3;
	public static final int CERT_STATUS_NOT_VALID_NOW=4;
	
	static{
		// Loads the native library when the class is initialised, before any native method below
		// can run.
		Util.loadJNI();
	}

	private static native int DPV(long hCert,byte[] url,byte[] verifyOption,int verifyRevoke,int responseFlags,long hSCVPCert);
	private native long[] DPD(long hCert,byte[] url,int wantBackType,int responseFlags);

	public static int DPV(Certificate cert,String url,String verifyOption,boolean verifyRevoke,int responseFlags,Certificate scvpCert) throws PkiException{
		// A local logger is created here because this method is static and cannot reach the
		// instance logger field.
		Logger logger = LoggerFactory.getLogger(SCVP.class);
		logger.debug("Enter DPV(Certificate cert,String url,String verifyOption,boolean verifyRevoke,int responseFlags,Certificate scvpCert),hCert={},url={},verifyOption={},verifyRevoke={},responseFlags={},scvpCert={}",
			new Object[]{(cert!=null?new Long(cert.hCert):null),url,verifyOption,Boolean.valueOf(verifyRevoke),new Integer(responseFlags),(scvpCert!=null?new Long(scvpCert.hCert):null)});
		if(cert==null){
			logger.debug("Leave DPV(Certificate cert,String url,String verifyOption,boolean verifyRevoke,int responseFlags,Certificate scvpCert) fail,cert is null");
			throw new PkiException("cert is null");
		}
		cert.log(logger);
		if(scvpCert!=null)
		{
			scvpCert.log(logger);			
		}
		
		byte[] aUrl=null;
		try{
			// url must be non-null; a null url raises NullPointerException here, before the native
			// call, and it is not wrapped in a PkiException.
			aUrl=url.getBytes("UTF-8");
		}
		catch(UnsupportedEncodingException e){
			logger.debug("Leave DPV(Certificate cert,String url,String verifyOption,boolean verifyRevoke,int responseFlags,Certificate scvpCert) fail,throw exception",e);
			throw new PkiException("url not utf-8");
		}
		byte[] aVerifyOption=null;
		// A null verifyOption reaches native code as a null array; the five-argument overload
		// always takes this path.
		if(verifyOption!=null)
		{
			try{
				aVerifyOption=verifyOption.getBytes("UTF-8");
			}
			catch(UnsupportedEncodingException e){
				logger.debug("Leave DPV(Certificate cert,String url,String verifyOption,boolean verifyRevoke,int responseFlags,Certificate scvpCert) fail,throw exception",e);
				throw new PkiException("verifyOption not utf-8");
			}
		}
		
		
		// The boolean becomes 1 or 0, and a missing SCVP certificate is passed as handle 0.
		int hRet = DPV(cert.hCert,aUrl,aVerifyOption,(verifyRevoke?1:0),responseFlags,(scvpCert==null?0:scvpCert.hCert));
		logger.debug("Leave DPV(Certificate cert,String url,String verifyOption,boolean verifyRevoke,int responseFlags,Certificate scvpCert) ,return {}",new Integer(hRet));
		return hRet;
	}

	public static int DPV(Certificate cert,String url,boolean verifyRevoke,int responseFlags,Certificate scvpCert) throws PkiException{
		return DPV(cert,url,null,verifyRevoke,responseFlags,scvpCert);
	}

	public Certificate[] DPD(Certificate cert,String url,int wantBackType,int responseFlags) throws PkiException{
		logger.debug("Enter DPD(Certificate cert,String url,int wantBackType,int responseFlags),hCert={},url={},wantBackType={},responseFlags={}",
			new Object[]{(cert!=null?new Long(cert.hCert):null),url,new Integer(wantBackType),new Integer(responseFlags)});
		if(cert==null){
			logger.debug("Leave DPD(Certificate cert,String url,int wantBackType,int responseFlags) fail,cert is null");
			throw new PkiException("cert is null");
		}
		cert.log(logger);
		
		byte[] aUrl=null;
		try{
			aUrl=url.getBytes("UTF-8");
		}
		catch(UnsupportedEncodingException e){
			logger.debug("Leave DPD(Certificate cert,String url,int wantBackType,int responseFlags) fail,throw exception",e);
			throw new PkiException("url not utf-8");
		}
		
		long[] hCerts=DPD(cert.hCert,aUrl,wantBackType,responseFlags);
		// A null array from native code means no result and is returned as null without a failure
		// log.
		if(hCerts==null)
		{
			logger.debug("Leave DPD(Certificate cert,String url,int wantBackType,int responseFlags),return null");
			return null;
		}
		Certificate[] certPath=new Certificate[hCerts.length];
		try{
			int i;
			for(i=0;i<hCerts.length;i++)
			{
				try{
					certPath[i]=new Certificate(hCerts[i]);
				}
				catch(Exception e){
					// release the wrapped certificates and the remaining raw handles
					for(int j=0;j<i;j++){
						certPath[j].free();
					}
					for(int j=i+1;j<hCerts.length;j++){
						Certificate.freeCert(hCerts[j]);
					}
					
					// Rethrown to the outer catch, which logs it as a warning and returns null, so
					// callers never see this exception.
					throw e;
				}
				certPath[i].log(logger);
			}			
		}
		catch(Exception e){
			logger.warn("getCertPath() catch exception",e);
			logger.debug("Leave getCertPath(),return null");
			return null;
		}		
		logger.debug("Leave DPD(Certificate cert,String url,int wantBackType,int responseFlags)");
		return certPath;
	}


	private byte[][] rootCerts;
	private byte[][] revokeInfoSources;
	private int[] revokeInfoSourceTypes;


	private final Logger logger = LoggerFactory.getLogger(SCVP.class);

	public Certificate[] getRootCerts() throws PkiException{
		logger.debug("Enter getRootCerts()");
		if(rootCerts==null){
			logger.debug("Leave getRootCerts(),no rootCerts,return null");
			return null;
		}
			
		Certificate[] certs=new Certificate[rootCerts.length];
		for(int i=0;i<rootCerts.length;i++){
			try{
				certs[i]=new Certificate(rootCerts[i]);
			}
			catch(PkiException e){
				// Only the first i entries were built, so freeCerts releases exactly those before
				// rethrowing; a failure at i=2 frees certs[0] and certs[1].
				freeCerts(certs,i);
				logger.debug("Leave getRootCerts() fail",e);
				throw e;
			}
		}
		logger.debug("Leave getRootCerts()");
		for(int i=0;i<certs.length;i++)
		{
			certs[i].log(logger);
		}
		return certs;
	}

	/**
	 * Frees certs[0] through certs[n-1]; n must not exceed certs.length and those entries must be
	 * non-null.
	 */
	private void freeCerts(Certificate[] certs,int n){
		for(int i=0;i<n;i++)
			certs[i].free();
	}


	public RevokeInfoSource[] getRevokeInfoSource(){
		logger.debug("Enter getRevokeInfoSource()");	
		// Entry i pairs revokeInfoSourceTypes[i] with revokeInfoSources[i], so the types array
		// must be at least as long as the sources array or the loop throws
		// ArrayIndexOutOfBoundsException.
		if(revokeInfoSources==null || revokeInfoSourceTypes==null){
			logger.debug("Leave getRevokeInfoSource(),no revokeInfoSources,return null");
			return null;
		}
			
		RevokeInfoSource[] sources=new RevokeInfoSource[revokeInfoSources.length];
		for(int i=0;i<revokeInfoSources.length;i++){
			sources[i]=new RevokeInfoSource(revokeInfoSourceTypes[i],revokeInfoSources[i]);
		}
		logger.debug("Leave getRevokeInfoSource() success");
		return sources;
	}	
	

}
