package net.belrerix.pki.sof;

/**
 * Checked exception declared by every BelrerixSOF method except SOF_getLastError and free.
 */
public class BelrerixSOFException extends Exception {
	
	public BelrerixSOFException(String msg){
		super(msg);
	}

}
