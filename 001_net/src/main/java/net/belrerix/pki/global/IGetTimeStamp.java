/*
 * getToken takes an input slice as array, offset and length and returns token bytes; the other
 * getters report its time, policy, serial number, TSA certificate, and accuracy split into
 * seconds, milliseconds and microseconds.
 */
package net.belrerix.pki.global;

import java.util.Date;

import net.belrerix.pki.PkiException;

public interface IGetTimeStamp {
	public byte[] getToken(byte[] input, int offset, int len) throws PkiException;
	
	public Date getTime() throws PkiException;
    
    public String getPolicy() throws PkiException;
	
	public String getSerialNumber() throws PkiException;
	
    public X509Certificate getTsaCert() throws PkiException;

    public int getAccuracySeconds() throws PkiException;
	
    public int getAccuracyMillis() throws PkiException;
	
    public int getAccuracyMicros() throws PkiException;
}
