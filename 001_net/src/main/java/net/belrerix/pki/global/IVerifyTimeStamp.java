/*
 * verifyTimeToken checks a token slice against a separate imprint data slice, each passed as
 * array, offset and length; the getters report the token's time, policy, serial number, TSA
 * certificate, and accuracy in seconds, milliseconds and microseconds.
 */
package net.belrerix.pki.global;

import java.util.Date;

import net.belrerix.pki.PkiException;

public interface IVerifyTimeStamp {
	public void verifyTimeToken(byte[] token, int tokenOffset, int tokenLen,
                  byte[] imprintData, int imprintOffset, int imprintLen) throws PkiException;
	
	public Date getTime() throws PkiException;
    
    public String getPolicy() throws PkiException;
	
	public String getSerialNumber() throws PkiException;
	
	public X509Certificate getTsaCert() throws PkiException;

    public int getAccuracySeconds() throws PkiException;
	
    public int getAccuracyMillis() throws PkiException;
	
    public int getAccuracyMicros() throws PkiException;
}
