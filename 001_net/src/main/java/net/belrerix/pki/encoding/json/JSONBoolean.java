/*
 * Represents true or false through the two shared instances; since the constructor is private,
 * isTrue or an identity check against True and False tells them apart.
 */
package net.belrerix.pki.encoding.json;

public final class JSONBoolean extends JSON
{
	
	public final static JSONBoolean True = new JSONBoolean(true);
	public final static JSONBoolean False = new JSONBoolean(false);
	private boolean value;
	
	private JSONBoolean(boolean value)
	{
		this.value = value;
	}
	
	public String encode(String lf, int indent, String indentString)
	{
		if( indent == 0 )
		{
			if( value )
				return "true";
			else
				return "false";
		}
		// The buffer holds the indent prefix plus four or five letters. lf is not used, because a
		// literal always fits on one line.
		int length;
		if( value )
			length = indentString.length() * indent + 4;
		else
			length = indentString.length() * indent + 5;
		char[] chs = new char[length];
		char[] indents = indentString.toCharArray();
		int pos = 0;
		for(int i = 0; i < indent; i++)
		{
			for(int j = 0; j < indents.length; j++)
			{
				chs[pos++] = indents[j];
			}
		}
		if( value )
		{
			chs[pos++] = 't';
			chs[pos++] = 'r';
			chs[pos++] = 'u';
			chs[pos++] = 'e';
		}
		else
		{
			chs[pos++] = 'f';
			chs[pos++] = 'a';
			chs[pos++] = 'l';
			chs[pos++] = 's';
			chs[pos++] = 'e';
		}
		return new String(chs);
	}

	/**
	 * The compact form is the bare literal in ASCII.
	 */
	public byte[] normalize()
	{
		if( value )
		{
			return new byte[]{'t', 'r', 'u', 'e'};
		}
		else
		{
			return new byte[]{'f', 'a', 'l', 's', 'e'};
		}
	}
	
	public boolean isTrue()
	{
		return value;
	}
}
