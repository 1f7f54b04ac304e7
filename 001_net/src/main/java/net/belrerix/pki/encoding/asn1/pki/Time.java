/*
 * Represents the Time CHOICE as either UTCTime or GeneralizedTime, keeping both the ASN.1 object
 * and a Date read back from it. Callers can force a form, let the year choose it, or wrap an
 * already decoded object; any other object type is rejected.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.UTCTime;

public final class Time {
	private ASN1Object timeObj;
	private Date time;
	private static final ChoiceType type;

	public Time(ASN1Object obj) throws PkiException {
		if ((obj instanceof UTCTime)) {
			timeObj = obj;
			// The stored Date is taken from the built or decoded object rather than from an
			// argument, in every constructor.
			time = ((UTCTime) timeObj).getTime();
		} else if ((obj instanceof GeneralizedTime)) {
			timeObj = obj;
			time = ((GeneralizedTime) timeObj).getTime();
		} else {
			throw new PkiException("not Time");
		}
	}

	public static Time decode(byte[] data) throws PkiException {
		ASN1Object value = ASN1Object.decode(data, type);
		return new Time(value);
	}

	public Time(boolean useGeneralizedTime, Date time, boolean useMs)
			throws PkiException {
		if (useGeneralizedTime) {
			timeObj = new GeneralizedTime(time, useMs);
			this.time = ((GeneralizedTime) timeObj).getTime();
		} else {
			timeObj = new UTCTime(time);
			this.time = ((UTCTime) timeObj).getTime();
		}
	}

	public Time(Date time, boolean useMs) throws PkiException {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		Calendar cal = Calendar.getInstance(tz);
		cal.setTime(time);
		// Field 1 of Calendar is YEAR, read in UTC so the choice does not depend on the local
		// zone.
		int year = cal.get(1);

		// Years 1950 through 2049 use UTCTime and all others GeneralizedTime; e.g. year 2049 gives
		// UTCTime, year 2050 gives GeneralizedTime. useMs only affects the GeneralizedTime branch.
		if ((year >= 1950) && (year < 2050)) {
			timeObj = new UTCTime(time);
			this.time = ((UTCTime) timeObj).getTime();
		} else {
			timeObj = new GeneralizedTime(time, useMs);
			this.time = ((GeneralizedTime) timeObj).getTime();
		}
	}

	public Time(Date time) throws PkiException {
		this(time, false);
	}

	public Date getTime() {
		return time;
	}

	public ASN1Object getASN1Object() throws PkiException {
		return timeObj;
	}

	public static ChoiceType getASN1Type() {
		return type;
	}

	static {
		type = (ChoiceType) ASN1TypeManager.getInstance().get("Time");
	}
}
