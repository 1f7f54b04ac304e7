/*
 * Wraps a numeric value as a BigDecimal and writes it with BigDecimal.toString, after the indent
 * prefix when encoding.
 */
package net.belrerix.pki.encoding.json;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

public final class JSONNumber extends JSON
{
	private BigDecimal value;
	
	public JSONNumber(int value)
	{
		this.value = new BigDecimal(value);
	}
	
	public JSONNumber(long value)
	{
		this.value = new BigDecimal(value);
	}
	
	public JSONNumber(BigDecimal value)
	{
		this.value = value;
	}

	public String encode(String lf, int indent, String indentString)
	{
		if( indent == 0 )
			return value.toString();
		char[] chs = new char[indentString.length() * indent];
		char[] indents = indentString.toCharArray();
		int pos = 0;
		for(int i = 0; i < indent; i++)
		{
			for(int j = 0; j < indents.length; j++)
			{
				chs[pos++] = indents[j];
			}
		}
		return new String(chs) + value.toString();
	}

	/**
	 * No canonical form is chosen: the bytes follow the stored scale. Values parsed from "1.0" and
	 * "1" therefore normalize differently, and toString may use exponent notation such as "1E+3".
	 */
	public byte[] normalize()
	{
		try
		{
			return value.toString().getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return null;
		}
	}
	
	public BigDecimal getNumber()
	{
		return value;
	}
}
