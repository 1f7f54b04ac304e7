/*
 * Converts between java.util.Date and the ASN.1 GeneralizedTime text form (universal tag 24),
 * keeping both the instant and the exact ASCII content octets. Building from a Date formats the
 * UTC calendar fields as YYYYMMDDHHMMSS with an optional trimmed fraction and a trailing Z.
 * Decoding checks the 14 leading digits and the field ranges, then reads an optional fraction
 * followed by nothing, Z, or a +hhmm/-hhmm offset to produce the Date. The kept octets are what
 * gets encoded, so a decoded value re-encodes exactly as it arrived.
 */
package net.belrerix.pki.encoding.asn1;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class GeneralizedTime
extends ASN1Object {

    private Date time;
    private ASN1Type type;
    private byte[] encode;

    public GeneralizedTime(Date time) throws ASN1Exception {
        init(time, false, GeneralizedTimeType.getInstance());
    }

    public GeneralizedTime(Date time, boolean millisecond) throws ASN1Exception {
        init(time, millisecond, GeneralizedTimeType.getInstance());
    }

    /**
     * Calendar fields are read in UTC so the output ends in Z whatever the default time zone is.
     */
    private void init(Date time, boolean millisecond, ASN1Type type) throws ASN1Exception {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        Calendar cal = Calendar.getInstance(tz);
        cal.setTime(time);
        int year = cal.get(Calendar.YEAR);

        // Four digits are the most the format holds, so years above 9999 are refused.
        if (year > 9999 || year < 0) {
            throw new ASN1Exception("bad year " + year);
        }

        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int msecond = cal.get(Calendar.MILLISECOND);

        // A whole second, or millisecond output turned off, takes the else branch and yields the
        // 15-character form with no fraction.
        if (millisecond && msecond != 0) {
            String s2 = getTimeFormat(year, month, day, hour, min, second, true, msecond);
            char[] ps2 = s2.toCharArray();
            // drop trailing zeros of the fraction
            int pos2 = ps2.length;
            // getTimeFormat returns 18 characters ending in the three fraction digits, with no Z.
            // Trailing zeros are trimmed: 500 ms gives ".500", two zeros are dropped to leave
            // ".5", and appending Z makes 17 bytes; 120 ms gives ".12Z".
            if (ps2[pos2 - 1] == '0') {
                pos2--;
                if (ps2[pos2 - 1] == '0') {
                    pos2--;
                    if (ps2[pos2 - 1] == '0') {
                        // Drops the last zero and the dot together, leaving no fraction.
                        pos2 -= 2;
                    }
                }
            }
            // The extra byte holds the 'Z' that getTimeFormat omits in millisecond form.
            encode = new byte[pos2 + 1];
            for (int i = 0; i < encode.length - 1; i++) {
                encode[i] = (byte) ps2[i];
            }
            encode[encode.length - 1] = (byte) 'Z';
        }
        else {
            String s2 = getTimeFormat(year, month, day, hour, min, second, false, 0);
            encode = new byte[s2.length()];
            char[] ps2 = s2.toCharArray();
            for (int i = 0; i < encode.length; i++) {
                encode[i] = (byte) ps2[i];
            }
        }
        this.time = time;
        this.type = type;
    }

    /**
     * Produces 15 characters ending in Z, or 18 characters ending in ".mmm" with no Z; init relies
     * on this difference.
     */
    private static String getTimeFormat(int year, int month, int day,
                                        int hour, int minute, int second,
                                        boolean millisecond, int msecond) {
        int length;
        if (millisecond) {
            length = 18;
        }
        else {
            length = 15;
        }
        char[] s = new char[length];
        int pos = 0;
        writeInt(s, pos, year, 4);
        pos += 4;
        writeInt(s, pos, month, 2);
        pos += 2;
        writeInt(s, pos, day, 2);
        pos += 2;
        writeInt(s, pos, hour, 2);
        pos += 2;
        writeInt(s, pos, minute, 2);
        pos += 2;
        writeInt(s, pos, second, 2);
        pos += 2;
        if (millisecond) {
            s[pos++] = '.';
            writeInt(s, pos, msecond, 3);
            pos += 3;
        }
        else {
            s[pos] = 'Z';
        }
        return new String(s);
    }

    /**
     * Fills the field with '0' and then right-aligns the decimal digits, so 7 with size 2 gives
     * "07". A number wider than size keeps only its leading size digits.
     */
    private static void writeInt(char[] s, int pos, int value, int size) {
        char[] p2 = java.lang.Integer.toString(value).toCharArray();
        for (int i = 0; i < size; i++) {
            s[pos + i] = '0';
        }
        int pos2 = pos;
        int size2 = size;
        if (p2.length < size) {
            pos2 = pos + size - p2.length;
            size2 = p2.length;
        }
        for (int i = 0; i < size2; i++) {
            s[pos2 + i] = p2[i];
        }
    }

    /**
     * Entry point for the decoder; the octets are kept as given for re-encoding and for equals.
     */
    GeneralizedTime(byte[] encode) throws ASN1Exception {
        this.encode = encode;
        this.type = GeneralizedTimeType.getInstance();

        if (encode.length < 14)
            throw new ASN1Exception("bad GeneralizedTime encode length");

        for (int i = 0; i < 14; i++) {
            if (encode[i] < 0x30 || encode[i] > 0x39)
                throw new ASN1Exception("bad GeneralizedTime encode format");
        }

        int Year = this.GetInteger(encode, 0, 4);
        int Month = this.GetInteger(encode, 4, 2);
        int Day = this.GetInteger(encode, 6, 2);
        int Hour = this.GetInteger(encode, 8, 2);
        int Minute = this.GetInteger(encode, 10, 2);
        int Second = this.GetInteger(encode, 12, 2);

        if (Month <= 0 || Month > 12)
            throw new ASN1Exception("bad GeneralizedTime month value");
        if (Day <= 0 || Day > 31)
            throw new ASN1Exception("bad GeneralizedTime day value");
        // The limits are loose (24, 60, 61) to admit end-of-day and leap-second forms. The lenient
        // Calendar from getInstance carries such values into the next unit.
        if (Hour > 24)
            throw new ASN1Exception("bad GeneralizedTime hour value");
        if (Minute > 60)
            throw new ASN1Exception("bad GeneralizedTime minute value");
        if (Second > 61)
            throw new ASN1Exception("bad GeneralizedTime second value");

        // With no Z and no offset, the digits are read as local time in the JVM's default zone.
        if (encode.length == 14) {
            Calendar c1 = Calendar.getInstance();
            c1.set(Year, Month - 1, Day, Hour, Minute, Second);
            c1.set(Calendar.MILLISECOND, 0);
            time = c1.getTime();
        }
        else if (encode.length == 15) {
            if (encode[14] != 'Z')
                throw new ASN1Exception("bad GeneralizedTime encode format");
            Calendar c1 = Calendar.getInstance();
            c1.setTimeZone(TimeZone.getTimeZone("UTC"));
            c1.set(Year, Month - 1, Day, Hour, Minute, Second);
            c1.set(Calendar.MILLISECOND, 0);
            time = c1.getTime();
        }
        else {
            // Longer inputs have an optional fraction after a dot, then either end of data, a
            // final Z, or a signed four-digit offset.
            int msecond = 0;
            int pos = 14;
            int last = encode.length;

            boolean useUTC = false;
            if (encode[last - 1] == 'Z') {
                useUTC = true;
            }

            if (encode[pos] == '.') {
                pos++;
                if (pos == last)
                    throw new ASN1Exception("bad GeneralizedTime encode format");

                int i;
                // Only the first three fraction digits count and any further digits are passed
                // over, so ".1234" gives 123 ms and ".5" gives 500 ms.
                for (i = pos; i < last; i++) {
                    if (encode[i] < 0x30 || encode[i] > 0x39)
                        break;
                }
                msecond = (encode[pos] - 0x30) * 100;
                if ((i - pos) > 1)
                    msecond += (encode[pos + 1] - 0x30) * 10;
                if ((i - pos) > 2)
                    msecond = msecond + encode[pos + 2] - 0x30;
                pos = i;
            }

            // Reaching the end right after the seconds or fraction means local time; exactly one
            // byte left, and that byte a Z, means UTC.
            if ((pos == last && !useUTC) || (pos + 1 == last && useUTC)) {
                Calendar c2 = Calendar.getInstance();
                if (useUTC)
                    c2.setTimeZone(TimeZone.getTimeZone("UTC"));
                c2.set(Year, Month - 1, Day, Hour, Minute, Second);
                c2.set(Calendar.MILLISECOND, msecond);
                time = c2.getTime();
            }
            else {
                // the offset is subtracted from local time to get UTC
                int flag;
                // For example, "120000+0900" is local time nine hours ahead of UTC, so flag -1
                // subtracts the offset and gives 03:00 UTC.
                if (encode[pos] == '+')
                    flag = -1;
                else if (encode[pos] == '-')
                    flag = 1;
                else
                    throw new ASN1Exception("bad GeneralizedTime encode format");

                pos++;
                // The offset must be exactly four bytes, hhmm, with nothing after it.
                if ((encode.length - pos) != 4)
                    throw new ASN1Exception("bad GeneralizedTime encode format");

                int Hour2 = this.GetInteger(encode, pos, 2);
                int Min2 = this.GetInteger(encode, pos + 2, 2);

                if (Hour2 > 24)
                    throw new ASN1Exception("bad GeneralizedTime hour2 value");
                if (Min2 > 60)
                    throw new ASN1Exception("bad GeneralizedTime minute2 value");

                Calendar c2 = Calendar.getInstance();
                c2.setTimeZone(TimeZone.getTimeZone("UTC"));
                c2.set(Year, Month - 1, Day, Hour, Minute, Second);
                c2.set(Calendar.MILLISECOND, msecond);
                c2.add(Calendar.HOUR_OF_DAY, Hour2 * flag);
                c2.add(Calendar.MINUTE, Min2 * flag);
                time = c2.getTime();
            }
        }
    }

    /**
     * Reads length ASCII bytes from start as a decimal number, so "0930" gives 930.
     */
    private int GetInteger(byte[] b, int start, int length) {
        int x = 0;
        for (int i = 0; i < length; i++) {
            x = x * 10 + b[i + start] - 0x30;
        }
        return x;
    }

    public int getTagClass() {
        return 0;
    }

    public boolean isConstructed() {
        return false;
    }

    public boolean isIndefiniteFormLength() {
        return false;
    }

    public int getTagNumber() {
        return 24;
    }

    public long getContentLength() {
        return encode.length;
    }

    public ASN1Type getASN1Type() {
        return type;
    }

    byte[] getEncode() {
        return encode;
    }

    public Date getTime() throws ASN1Exception {
        if (time != null) {
            return time;
        }
        else {
            throw new ASN1Exception("bad GeneralizedTime");
        }
    }

    /**
     * Compares the content octets rather than the instant, so the same moment written with Z and
     * with an offset is not equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof GeneralizedTime)) {
            return false;
        }
        GeneralizedTime another = (GeneralizedTime) obj;

        int len = encode.length;
        byte[] b1 = another.getEncode();
        if (len != b1.length) {
            return false;
        }
        for (int pos = 0; pos < len; pos++) {
            if (b1[pos] != encode[pos]) {
                return false;
            }
        }
        return true;
    }
}
