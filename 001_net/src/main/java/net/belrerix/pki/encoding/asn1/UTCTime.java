/*
 * Represents an ASN.1 UTCTime value both as a Date and as its ASCII content octets, and keeps the
 * two consistent. Building from a Date formats the instant in UTC as YYMMDDhhmmssZ. Building from
 * content octets parses two-digit-year text into a UTC Date; seconds are optional and the zone is
 * either Z or a +hhmm/-hhmm offset. UTCTimeType creates decoded instances through the
 * package-private byte constructor and writes getEncode() back out, so the stored octets are what
 * get encoded, measured and compared.
 */
package net.belrerix.pki.encoding.asn1;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class UTCTime extends ASN1Object
{
    /**
     * Both constructors set this on every path that returns normally; getTime turns an unset value
     * into an exception.
     */
    private Date time = null;
    private ASN1Type type = null;
    /**
     * Content octets only, with no tag or length; getContentLength, equals and
     * UTCTimeType.encodeContent all read this array.
     */
    private byte[] encode = null;
    
    public UTCTime(Date time) throws ASN1Exception
    {
        init(time, UTCTimeType.getInstance());
    }
    
    private void init(Date time, ASN1Type type) throws ASN1Exception
    {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		Calendar cal = Calendar.getInstance(tz);
		cal.setTime(time);		
		
		// Two-digit years cover only 1950 through 2049: 1987 gives 87 and 2005 gives 5, written
		// later as "05". Any other year has no UTCTime form and is rejected.
		int year = cal.get(Calendar.YEAR);
		if(year >= 1950 && year < 2000)
		    year -= 1900;
		else if(year >= 2000 && year < 2050)
		    year -= 2000;
		else
		    throw new ASN1Exception("bad year " + year);
		// Calendar months are zero-based, so January (0) becomes 1.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		// Milliseconds are never read, so a Date formatted here and parsed back loses its
		// sub-second part.
		int second = cal.get(Calendar.SECOND);

		String str = getTimeFormat(year, month, day, hour, minute, second);

		// Every character is an ASCII digit or 'Z', so narrowing each char to a byte gives the
		// exact content octets.
		encode = new byte[str.length()];
		char[] chs = str.toCharArray();
		for(int i = 0; i < encode.length; i++)
		    encode[i] = (byte)chs[i];

		this.time = time;
		this.type = type;
    }
    
    /**
     * Builds the 13-character text: six two-digit fields for year, month, day, hour, minute and
     * second, then 'Z'. Seconds are written even when they are zero.
     */
    private static String getTimeFormat(int year, int month, int day, int hour,
            int minute, int second)
    {
		char[] chs = new char[13];
		int pos = 0;
		
		writeInt(chs, pos, year, 2);
		pos += 2;
		writeInt(chs, pos, month, 2);
		pos += 2;
		writeInt(chs, pos, day, 2);
		pos += 2;
		writeInt(chs, pos, hour, 2);
		pos += 2;
		writeInt(chs, pos, minute, 2);
		pos += 2;		
		writeInt(chs, pos, second, 2);
		pos += 2;
		
		chs[pos] = 'Z';
		
		return new String(chs);
    }
    
    /**
     * Writes value into exactly len characters at pos. The slot is zero-filled first and the
     * digits are right-aligned, so 7 with len 2 gives "07". If the number has more digits than
     * len, only its first len digits are kept, so 123 gives "12".
     */
    private static void writeInt(char[] chs, int pos, int value, int len)
    {
		char[] intChs = java.lang.Integer.toString(value).toCharArray();
		
		for(int i = 0; i < len; i++)
		    chs[pos + i] = '0';
		
		int newPos, newLen;
		if(intChs.length < len)
		{
		    newPos = pos + len - intChs.length;
		    newLen = intChs.length;
		}
		else
		{
		    newPos = pos;
		    newLen = len;
		}
		for(int i = 0; i < newLen; i++)
		    chs[newPos + i] = intChs[i];
    }
    
    /**
     * Parses content such as "4912312359Z" (year 2049, no seconds) or "500101000000+0130". Eleven
     * bytes is the minimum because YYMMDDhhmm plus a single 'Z' is the shortest accepted form. Any
     * layout or range violation throws ASN1Exception.
     */
    UTCTime(byte[] encode) throws ASN1Exception
    {
        this.encode = encode;
        this.type = UTCTimeType.getInstance();

        if(encode.length < 11)
            throw new ASN1Exception("bad UTCTime encode length");
        
        // GetInteger does no checking of its own, so the first ten bytes are confirmed here as
        // ASCII digits (0x30 to 0x39) first.
        for(int i = 0; i < 10; i++)
            if(encode[i] < 0x30 || encode[i] > 0x39)
                throw new ASN1Exception("bad UTCTime encode format");
        
        int year = GetInteger(encode, 0, 2);
        int month = GetInteger(encode, 2, 2);
        int day = GetInteger(encode, 4, 2);
        
        int hour = GetInteger(encode, 6, 2);
        int minute = GetInteger(encode, 8, 2);
        int second = 0;
        
        // Uses the same window as init: 50 to 99 map to 1950 to 1999 and 00 to 49 map to 2000 to
        // 2049, so "49" decodes as 2049.
        if(year >= 50)
            year += 1900;
        else
            year += 2000;
        
        if(month <= 0 || month > 12)
            throw new ASN1Exception("bad UTCTime month value");
        
        if(day <= 0 || day > 31)
            throw new ASN1Exception("bad UTCTime day value");
        
        if(hour > 24)
            throw new ASN1Exception("bad UTCTime hour value");
        
        if(minute > 60)
            throw new ASN1Exception("bad UTCTime minute value");
        
        // Byte 10 decides whether seconds are present. A digit there means a second digit must
        // follow; anything else must begin the zone designator.
        int pos = 10;
        if(encode[pos] >= 0x30 && encode[pos] <= 0x39)
        {
            pos++;
            if(pos == encode.length)
                throw new ASN1Exception("bad UTCTime encode format");
            if(encode[pos] < 0x30 || encode[pos] > 0x39)
                throw new ASN1Exception("bad UTCTime encode format");
            
            second = GetInteger(encode, 10, 2);
            if(second > 61)
                throw new ASN1Exception("bad UTCTime second value");
            pos++;
        }
        
        // A zone designator is mandatory, so text that ends right after the minutes or seconds is
        // rejected.
        if(pos == encode.length)
            throw new ASN1Exception("bad UTCTime encode format");

        // 'Z' (0x5a) means the fields are already UTC, and nothing may follow it.
        if(encode[pos] == 0x5a)
        {
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            cal.set(year, month - 1, day, hour, minute, second);
            cal.set(Calendar.MILLISECOND, 0);
    		time = cal.getTime();
    		
            pos++;
            if(pos == encode.length)
                return;
            else
                throw new ASN1Exception("bad UTCTime encode format");
        }
        
        // '+' (0x2b) stores -1 and '-' (0x2d) stores +1, so the later additions subtract a
        // positive offset: 10:00 with +0200 becomes 08:00 UTC.
        int sign;
        if(encode[pos] == 0x2b)
            sign = -1;
        else if(encode[pos] == 0x2d)
            sign = 1;
        else
            throw new ASN1Exception("bad UTCTime encode format");
        pos++;
        
        // Exactly four bytes, hhmm, must remain after the sign.
        if(encode.length - pos != 4)
            throw new ASN1Exception("bad UTCTime encode format");
        
        int hour2 = GetInteger(encode, pos, 2);
        int minute2 = GetInteger(encode, pos + 2, 2); 
        
        if(hour2 > 24)
            throw new ASN1Exception("bad UTCTime hour2 value");
            
        if(minute2 > 60)
            throw new ASN1Exception("bad UTCTime minute2 value");
        
        
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.set(year, month - 1, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, 0);
        // shift the local time by the encoded offset to get UTC
        cal.add(Calendar.HOUR_OF_DAY, hour2 * sign);
        cal.add(Calendar.MINUTE, minute2 * sign);
        time = cal.getTime();
    }
    
    /**
     * Reads length ASCII decimal digits from offset as a base-10 number; for example, bytes "09"
     * give 0*10+9 = 9.
     */
    private int GetInteger(byte[] data, int offset, int length)
    {
        int value = 0;

        for(int i = 0; i < length; i++)
        {
            value *= 10;
            value += data[i + offset] - 0x30;
        }

        return value;
    }
    
    public int getTagClass()
    {
        return 0;
    }
    
    /**
     * Tag class 0 with number 23 is the same pair that UTCTimeType.matchTag accepts.
     */
    public int getTagNumber()
    {
        return 23;
    }
    
    public boolean isConstructed()
    {
        return false;
    }
    
    public boolean isIndefiniteFormLength()
    {
        return false;
    }
    
    public long getContentLength()
    {
        return encode.length;
    }
    
    public ASN1Type getASN1Type()
    {
        return type;
    }
    
    byte[] getEncode()
    {
        return encode;
    }
    
    public Date getTime() throws ASN1Exception
    {
        if(time != null)
            return time;
        else
            throw new ASN1Exception("bad UTCTime");
    }
    
    /**
     * Compares content octets, not instants, so "...Z" and an equivalent "+0000" form are unequal,
     * and so are the same time with and without seconds.
     */
    public boolean equals(Object obj)
    {
        if(!(obj instanceof UTCTime))
            return false;
        
        UTCTime other = (UTCTime)obj;
        
        int length = encode.length;
        byte[] otherEncode = other.getEncode();
        
        if(length != otherEncode.length)
            return false;
        
        for(int i = 0; i < length; i++)
            if(otherEncode[i] != encode[i])
                return false;
        
        return true;
    }
}
