package net.belrerix.pki.encoding.json;

import java.io.UnsupportedEncodingException;

public final class JSONString extends JSON
{
	private String str;
	
	public JSONString(String str)
	{
		this.str = str;
	}
	
	public String encode(String lf, int indent, String indentString)
	{
		char[] chs = str.toCharArray();
		char[] newchs = new char[chs.length * 6 + 2 + indentString.length() * indent];
		int pos = 0;
		char[] indents = indentString.toCharArray();
		for(int i = 0; i < indent; i++)
		{
			for(int j = 0; j < indents.length; j++)
			{
				newchs[pos++] = indents[j];
			}
		}
		newchs[pos++] = '"';
		for(int i = 0; i < chs.length; i++)
		{
			if( chs[i] == '"' )
			{
				newchs[pos++] = '\\';
				newchs[pos++] = '"';
			}
			else if( chs[i] == '\\' )
			{
				newchs[pos++] = '\\';
				newchs[pos++] = '\\';
			}
			else if( chs[i] == '/' )
			{
				newchs[pos++] = '\\';
				newchs[pos++] = '/';
			}
			else if( chs[i] == 0x08 )
			{
				newchs[pos++] = '\\';
				newchs[pos++] = 'b';
			}
			else if( chs[i] == 0x0c )
			{
				newchs[pos++] = '\\';
				newchs[pos++] = 'f';
			}
			else if( chs[i] == '\n' )
			{
				newchs[pos++] = '\\';
				newchs[pos++] = 'n';
			}
			else if( chs[i] == '\r' )
			{
				newchs[pos++] = '\\';
				newchs[pos++] = 'r';
			}
			else if( chs[i] == '\t' )
			{
				newchs[pos++] = '\\';
				newchs[pos++] = 't';
			}
			else if( chs[i] <= 0x1f || (chs[i] >= 0xd800 && chs[i] <=0xdfff) )
			{
				newchs[pos++] = '\\';
				newchs[pos++] = 'u';
				int value = (chs[i] >> 12) & 0xf;
				newchs[pos++] = hexEncode(value);
				value  = (chs[i] >> 8) & 0xf;
				newchs[pos++] = hexEncode(value);
				value = (chs[i] >> 4) & 0xf;
				newchs[pos++] = hexEncode(value);
				value = chs[i] & 0xf;
				newchs[pos++] = hexEncode(value);
			}
			else
			{
				newchs[pos++] = chs[i];
			}
		}
		newchs[pos++] = '"';
		return new String(newchs, 0, pos);
	}

	public byte[] normalize()
	{
		StringBuilder builder = new StringBuilder(str.length() + 2);
		builder.append('"');
		for(int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			if( ch == '"' )
				builder.append("\\\"");
			else if( ch == '\\' )
				builder.append("\\\\");
			else if( ch == 0x08 )
				builder.append("\\b");
			else if( ch == 0x0c )
				builder.append("\\f");
			else if( ch == '\n' )
				builder.append("\\n");
			else if( ch == '\r' )
				builder.append("\\r");
			else if( ch == '\t' )
				builder.append("\\t");
			else if( ch <= 0x1f )
			{
				builder.append("\\u00");
				builder.append(Character.forDigit((ch >> 4) & 0xf, 16));
				builder.append(Character.forDigit(ch & 0xf, 16));
			}
			else
				builder.append(ch);
		}
		builder.append('"');
		try
		{
			return builder.toString().getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return null;
		}
	}
	
	/**
	 * Maps 0..9 to ASCII '0'..'9' (48 upward) and 10..15 to 'A'..'F' (65 upward).
	 */
	private static char hexEncode(int value)
	{
		if( value < 10 )
			return (char)(48 + value);
		else
			return (char)(65 + value - 10);
	}
	
	public String getString()
	{
		return str;
	}
	
}
