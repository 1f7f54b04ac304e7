/*
 * Reads three revocation-checking switches from Java settings and maps them to integer codes.
 * getConfig builds a new instance inside a privileged block on each call. A flag is true only when
 * its property equals "true", ignoring case; an absent or different value leaves it false.
 */
package net.belrerix.pki.jce.software;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Security;

/**
 * 获取证书验证配置
 */
class RevocationConfig {
	boolean verifyEERevokeOnly = false;
	boolean useCRL = false;
	boolean useOCSP = false;
	
	static RevocationConfig getConfig() {
		return AccessController.doPrivileged(new PrivilegedAction<RevocationConfig>() {
		@Override
		public RevocationConfig run() {
			RevocationConfig config = new RevocationConfig();
			
			String propS = Security.getProperty("com.sun.security.onlyCheckRevocationOfEECert");
			if (propS == null) {
			    config.verifyEERevokeOnly = false;
			} else if (propS.equalsIgnoreCase("true")) {
			    config.verifyEERevokeOnly = true;
			} else {
			    config.verifyEERevokeOnly = false;
			}
			
			propS = Security.getProperty("ocsp.enable");
			if (propS == null) {
			    config.useOCSP = false;
			} else if (propS.equalsIgnoreCase("true")) {
			    config.useOCSP = true;
			} else {
			    config.useOCSP = false;
			}
			
			// Unlike the two flags above, this one comes from a system property rather than a
			// security property.
			propS = System.getProperty("com.sun.security.enableCRLDP");
			if(propS == null) {
				config.useCRL = false;
			} else if(propS.equalsIgnoreCase("true")) {
				config.useCRL = true;
			} else {
				config.useCRL = false;
			}
			
			return config;
		}});
	}
    
	int getVerifyLevel() {
		if(verifyEERevokeOnly) {
			return 1;
		}
		
		return 2;
	}
	
	int getVerifyOption() {
		// Either flag sets the same bit, so OCSP only, CRL only or both all give 2, and neither
		// gives 0.
		int value = 0;
		if(this.useOCSP) {
			value |= 2;
		}
		if(this.useCRL) {
			value |= 2;
		}
		return value;
	}
}
