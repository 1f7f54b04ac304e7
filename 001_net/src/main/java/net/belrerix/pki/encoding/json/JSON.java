/*
 * Forms the base of a small JSON value tree and parses JSON text into it by recursive descent.
 * Subclasses supply indented text through encode(lf, indent, indentString), which the no-argument
 * encode calls with newline, depth zero and tab, and compact bytes through normalize. The public
 * decode copies the text into a char array and passes one shared cursor through the private
 * decoders. Each decoder reads at the cursor, advances it past what it consumed and returns null
 * on malformed input. The parse succeeds only if the cursor finishes exactly at the end of the
 * text.
 */
package net.belrerix.pki.encoding.json;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class JSON
{
	public abstract byte[] normalize();
	
	public String encode()
	{
		return encode("\n", 0, "\t");
	}
	
	public abstract String encode(String lf, int indent, String indentString);
	
	/**
	 * Checks the whole token gathered by decodeNumber: an optional minus, then zero or a digit run
	 * without a leading zero, then an optional fraction and exponent. For example "-0.5e+3"
	 * matches, while "01" and "1." do not.
	 */
	private static final Pattern pattern = Pattern.compile("^[-]?(0|([1-9][0-9]*))([.][0-9]+)?([eE][-+]?[0-9]+)?$");
	
	/**
	 * Mutable int holder that lets a decoder return its value while also moving the shared cursor.
	 */
	private static class InOutParam
	{
		public int value;
	}
	
	public static JSON decode(String str)
	{
		try
		{
			// Any failure, including an out-of-range index while scanning, ends in null through
			// the catch. Text under two characters is rejected outright, so a lone "7" returns
			// null.
			if( str.length() < 2 )
				return null;
			char[] chs = str.toCharArray();
			InOutParam pos = new InOutParam();
			pos.value = 0;
			JSON obj = decode(chs, pos);
			// Leftover characters mean trailing text; the decoder of an object or array has
			// already consumed any whitespace after it.
			if( pos.value != chs.length )
				return null;
			return obj;
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Literals, strings and numbers are recognised only when they begin exactly at the cursor.
	 * Whitespace is skipped only in the fallback branch, which then accepts just '{' or '['.
	 */
	private static JSON decode(char[] chs, InOutParam param)
	{
		int pos = param.value;
		if( chs[pos] == 'f' )
			return decodeFalse(chs, param);
		else if( chs[pos] == 't' )
			return decodeTrue(chs, param);
		else if( chs[pos] == 'n' )
			return decodeNull(chs, param);
		else if( chs[pos] == '"' )
			return decodeString(chs, param);
		else if( (chs[pos] == '-') || (chs[pos] >= '0' && chs[pos] <= '9') )
			return decodeNumber(chs, param);
		else
		{
			eatWs(chs, param);
			pos = param.value;
			if( pos == chs.length )
				return null;
			if( chs[pos] == '{' )
				return decodeObject(chs, param);
			else if( chs[pos] == '[' )
				return decodeArray(chs, param);
			else
				return null;
		}
	}
	
	private static JSONBoolean decodeFalse(char[] chs, InOutParam param)
	{
		int pos = param.value;
		if( chs.length - pos < 5 )
			return null;
		pos++;
		if( chs[pos] != 'a' )
			return null;
		pos++;
		if( chs[pos] != 'l' )
			return null;
		pos++;
		if( chs[pos] != 's' )
			return null;
		pos++;
		if( chs[pos] != 'e' )
			return null;
		pos++;
		param.value = pos;
		return JSONBoolean.False;
	}
	
	private static JSONBoolean decodeTrue(char[] chs, InOutParam param)
	{
		int pos = param.value;
		if( chs.length - pos < 4 )
			return null;
		pos++;
		if( chs[pos] != 'r' )
			return null;
		pos++;
		if( chs[pos] != 'u' )
			return null;
		pos++;
		if( chs[pos] != 'e' )
			return null;
		pos++;
		param.value = pos;
		return JSONBoolean.True;
	}
	
	private static JSONNull decodeNull(char[] chs, InOutParam param)
	{
		int pos = param.value;
		if( chs.length - pos < 4 )
			return null;
		pos++;
		if( chs[pos] != 'u' )
			return null;
		pos++;
		if( chs[pos] != 'l' )
			return null;
		pos++;
		if( chs[pos] != 'l' )
			return null;
		pos++;
		param.value = pos;
		return JSONNull.Null;
	}
	
	/**
	 * Also stops at the end of the array, so callers test for the end before reading.
	 */
	private static void eatWs(char[] chs, InOutParam param)
	{
		int pos = param.value;
		while( pos < chs.length && isWs(chs[pos]) )
		{
			pos++;
		}
		param.value = pos;
	}
	
	private static boolean isWs(char ch)
	{
		if( ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' )
			return true;
		else
			return false;
	}
	
	/**
	 * Entered on '['. Each element must be followed by ',' or ']', and whitespace after the
	 * closing bracket is consumed too. Input that ends first returns null, and so does a comma
	 * directly before ']', because decode cannot start a value at ']'.
	 */
	private static JSONArray decodeArray(char[] chs, InOutParam param)
	{
		param.value++;
		eatWs(chs, param);
		if( param.value == chs.length )
			return null;
		JSONArray array = new JSONArray();
		if( chs[param.value] == ']' )
		{
			param.value++;
			eatWs(chs, param);
			return array;
		}
		do
		{
			JSON obj = decode(chs, param);
			if( obj == null )
				return null;
			array.add(obj);
			eatWs(chs, param);
			if( param.value == chs.length )
				return null;
			if( chs[param.value] == ']' )
			{
				param.value++;
				eatWs(chs, param);
				return array;
			}
			else if( chs[param.value] == ',' )
			{
				param.value++;
				eatWs(chs, param);
			}
			else
			{
				return null;
			}
		} while(param.value != chs.length );
		return null;
	}
	
	/**
	 * Entered on the opening quote. A buffer sized to the rest of the input is enough, since each
	 * input character or escape yields at most one char. Raw control characters up to 0x1F,
	 * unknown escapes and a missing closing quote all give null.
	 */
	private static JSONString decodeString(char[] chs, InOutParam param)
	{
		int pos = param.value;
		pos++;
		char[] ret = new char[chs.length - pos];
		int retPos = 0;
		while(  pos < chs.length && chs[pos] != '"' )
		{
			if( chs[pos] == '\\' )
			{
				pos++;
				if( pos == chs.length )
					return null;
				if( chs[pos] == '\\' )
				{
					ret[retPos++] = '\\';
					pos++;
				}
				else if( chs[pos] == '"' )
				{
					ret[retPos++] = '"';
					pos++;
				}
				else if( chs[pos] == '/' )
				{
					ret[retPos++] = '/';
					pos++;
				}
				else if( chs[pos] == 'b' )
				{
					ret[retPos++] = 0x08;
					pos++;
				}
				else if( chs[pos] == 'f' )
				{
					ret[retPos++] = 0x0c;
					pos++;
				}
				else if( chs[pos] == 'r' )
				{
					ret[retPos++] = '\r';
					pos++;
				}
				else if( chs[pos] == 'n' )
				{
					ret[retPos++] = '\n';
					pos++;
				}
				else if( chs[pos] == 't' )
				{
					ret[retPos++] = '\t';
					pos++;
				}
				else if( chs[pos] == 'u' )
				{
					pos++;
					if( (pos + 4) > chs.length )
						return null;
					InOutParam charParam = new InOutParam();
					charParam.value = ret[retPos];
					if( !hexDecode(chs, pos, charParam) )
						return null;
					ret[retPos] = (char)charParam.value;
					pos += 4;
					// a high surrogate must be followed by an escaped low surrogate
					if( ret[retPos] >= 0xd800 && ret[retPos] < 0xdc00 )
					{
						// There must be room for the second six-character escape, and its value
						// must fall in 0xDC00..0xDFFF. A low surrogate that arrives first is
						// rejected below.
						if( (pos + 6) > chs.length )
							return null;
						if( chs[pos] != '\\' )
							return null;
						pos++;
						if( chs[pos] != 'u' )
							return null;
						pos++;
						retPos++;
						charParam.value = ret[retPos];
						if( !hexDecode(chs, pos, charParam) )
							return null;
						ret[retPos] = (char)charParam.value;
						pos += 4;
						if( ret[retPos] > 0xdfff || ret[retPos] < 0xdc00 )
							return null;
						retPos++;
					}
					else if( ret[retPos] >= 0xdc00 && ret[retPos] <= 0xdfff )
					{
						return null;
					}
					else
					{
						retPos++;
					}
				}
				else
				{
					return null;
				}
			}
			else
			{
				if( (int)chs[pos] <= 0x1f )
					return null;
				ret[retPos++] = chs[pos];
				pos++;
			}
		}
		if( pos == chs.length )
			return null;
		pos++;
		param.value = pos;
		return new JSONString(new String(ret, 0, retPos));
	}
	
	/**
	 * Builds one char from four hex digits, most significant first: "20AC" gives 2<<12 | 0<<8 |
	 * 10<<4 | 12 = 0x20AC. Returns false at the first non-hex digit and leaves param untouched.
	 */
	private static boolean hexDecode(char[]hex, int pos, InOutParam param)
	{
		char value = 0;
		int decodeValue = decodeByte(hex[pos++]);
		if( decodeValue < 0 )
			return false;
		value = (char)(decodeValue << 12);
		decodeValue = decodeByte(hex[pos++]);
		if( decodeValue < 0 )
			return false;
		value |= (char)(decodeValue << 8);
		decodeValue = decodeByte(hex[pos++]);
		if( decodeValue < 0 )
			return false;
		value |= (char)(decodeValue << 4);
		decodeValue = decodeByte(hex[pos++]);
		if( decodeValue < 0 )
			return false;
		value |= (char)decodeValue ;
		param.value = value;
		return true;
	}
	
	private static int decodeByte(char hex)
	{
		switch(hex)
		{
			case '0' : return 0;
			case '1' : return 1;
			case '2' : return 2;
			case '3' : return 3;
			case '4' : return 4;
			case '5' : return 5;
			case '6' : return 6;
			case '7' : return 7;
			case '8' : return 8;
			case '9' : return 9;
			case 'a' : case 'A': return 10;
			case 'b' : case 'B': return 11;
			case 'c' : case 'C': return 12;
			case 'd' : case 'D': return 13;
			case 'e' : case 'E': return 14;
			case 'f' : case 'F': return 15;
			default : return -1;
		}
	}
	
	/**
	 * Entered on '{'. Each member is a name, ':', a value, then ',' or '}'. The name goes through
	 * decodeString, which steps over the character at the cursor as its opening quote. A repeated
	 * name overwrites the earlier value, so the last one wins.
	 */
	private static JSONObject decodeObject(char[] chs, InOutParam param)
	{
		param.value++;
		eatWs(chs, param);
		if( param.value == chs.length )
			return null;
		JSONObject obj = new JSONObject();
		if( chs[param.value] == '}' )
		{
			param.value++;
			eatWs(chs, param);
			return obj;
		}
		do
		{
			JSONString name = decodeString(chs, param);
			if( name == null )
				return null;
			eatWs(chs, param);
			if( param.value == chs.length )
				return null;
			if( chs[param.value] != ':' )
				return null;
			param.value++;
			eatWs(chs, param);
			if( param.value == chs.length )
				return null;
			JSON value = decode(chs, param);
			if( value == null )
				return null;
			eatWs(chs, param);
			if( param.value == chs.length )
				return null;
			obj.add(name.getString(), value);
			if( chs[param.value] == '}' )
			{
				param.value++;
				eatWs(chs, param);
				return obj;
			}
			else if( chs[param.value] == ',' )
			{
				param.value++;
				eatWs(chs, param);
			}
			else
			{
				return null;
			}
		} while( param.value != chs.length );
		return null;
	}
	
	private static JSONNumber decodeNumber(char[] chs, InOutParam param)
	{
		int i;
		// Gathers the longest run of number characters and lets the pattern judge it as a whole,
		// so "1-2" is rejected rather than split. BigDecimal then keeps the exact digits and
		// scale.
		for(i = param.value; i < chs.length && (chs[i] == 'e' || chs[i] == 'E' || chs[i] == '-' || chs[i] == '+' || chs[i] == '.'
		|| (( chs[i] >= '0' ) && (chs[i] <= '9' )) ); i++);
		String str = new String(chs, param.value, i - param.value);
		Matcher matcher = pattern.matcher(str);
		if( !matcher.matches() )
			return null;
		BigDecimal value = new BigDecimal(str);
		param.value = i;
		return new JSONNumber(value);
	}
}
