/*
 * Represents the JSON null literal through the single shared Null instance. encode puts the indent
 * string, repeated indent times, in front of it, and normalize yields the four ASCII bytes of
 * null.
 */
package net.belrerix.pki.encoding.json;

public final class JSONNull extends JSON
{
	
	public final static JSONNull Null = new JSONNull();
	
	private JSONNull()
	{
		
	}
	
	public String encode(String lf, int indent, String indentString)
	{
		if( indent == 0 )
			return "null";
		char[] chs = new char[indentString.length() * indent + 4];
		char[] indents = indentString.toCharArray();
		int pos = 0;
		for(int i = 0; i < indent; i++)
		{
			for(int j = 0; j < indents.length; j++)
			{
				chs[pos++] = indents[j];
			}
		}
		chs[pos++] = 'n';
		chs[pos++] = 'u';
		chs[pos++] = 'l';
		chs[pos++] = 'l';
		return new String(chs);
	}
	
	public byte[] normalize()
	{
		return new byte[]{'n', 'u', 'l', 'l'};
	}
}
