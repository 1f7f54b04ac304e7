package net.belrerix.pki;

import java.util.Date;

/**
 * 证书吊销信息
 */
public final class RevokeInfo{
	/** 未指定原因 */
	public static final int UNSPECIFIED=0;
	/** 密钥泄密 */
	public static final int KEYCOMPROMISE=1;
	/** CA泄密 */
	public static final int CACOMPROMISE=2;
	/** 从属关系改变 */
	public static final int AFFILIATION_CHANGED=3;
	/** 被新证书替换 */
	public static final int SUPERSEDED=4;
	/** 停止操作 */
	public static final int CESSATION_OF_OPERATION=5;
	/** 证书挂起 */
	public static final int CERTIFATE_HOLD=6;

    private Date time;
    /**
     * Expected to be one of the reason constants above, 0 to 6; the constructor does not check the
     * value.
     */
    private int reason;

    /**
     * Stores the Date reference as given without copying it, and getTime returns that same object.
     */
    public RevokeInfo(Date time,int reason){
        this.time=time;
        this.reason=reason;
    }
    /**
     * 取吊销时间
     * @return 吊销时间
     */
    public Date getTime() {
        return time;
    }
    /**
     * 取吊销原因
     * @return 吊销原因
     * @see #UNSPECIFIED
     * @see #KEYCOMPROMISE
     * @see #CACOMPROMISE
     * @see #AFFILIATION_CHANGED
     * @see #SUPERSEDED
     * @see #CESSATION_OF_OPERATION
     * @see #CERTIFATE_HOLD
     */
    public int getReason() {
        return reason;
    }
}
