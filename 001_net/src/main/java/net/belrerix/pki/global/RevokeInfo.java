/*
 * Holds a revocation time and an integer reason, both set only in the constructor and read back
 * through getters.
 */
package net.belrerix.pki.global;

import java.util.Date;

public class RevokeInfo {
    private Date time;
    private int reason;
    
    /**
     * Reason codes run from 0 to 6; the constructor stores any int without checking that it is one
     * of them.
     */
    public final static int UNSPECIFIED = 0;
	public final static int KEYCOMPROMISE = 1;
	public final static int CACOMPROMISE = 2;
	public final static int AFFILIATION_CHANGED = 3;
	public final static int SUPERSEDED = 4;
	public final static int CESSATION_OF_OPERATION = 5;
	public final static int CERTIFATE_HOLD = 6;
	
    public RevokeInfo(Date time, int reason) {
		this.time = time;
		this.reason = reason;
	}

	public Date getTime() {
		return time;
	}

	public int getReason() {
		return reason;
	}
    
}
