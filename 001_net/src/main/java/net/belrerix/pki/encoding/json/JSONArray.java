/*
 * Holds an ordered list of JSON values and renders it either as indented text or as compact bytes,
 * passing each element to its own encode or normalize.
 */
package net.belrerix.pki.encoding.json;

import java.util.ArrayList;

public final class JSONArray extends JSON
{

	private ArrayList<JSON> list = new ArrayList<JSON>();
	
	public JSONArray()
	{
		;
	}
	
	public void add(JSON json)
	{
		list.add(json);
	}
	
	public JSONArray append(JSON json)
	{
		list.add(json);
		return this;
	}
	
	public int size()
	{
		return list.size();
	}

	public JSON get(int index)
	{
		if( index < 0 || index >= list.size() )
			return null;
		return list.get(index);
	}

	/**
	 * Each element writes its own indentation at depth indent+1, and a comma follows every element
	 * but the last. Two numbers at depth 0 with the defaults give "[\n\t1,\n\t2\n]", and an empty
	 * array gives "[\n]".
	 */
	public String encode(String lf, int indent, String indentString)
	{
		StringBuffer builder = new StringBuffer();
		for(int i = 0; i < indent; i++)
		{
			builder.append(indentString);
		}
		builder.append('[');
		builder.append(lf);
		for(int i = 0; i < list.size(); i++)
		{
			builder.append(list.get(i).encode(lf, indent+1, indentString));
			if( i != list.size() - 1 )
			{
				builder.append(',');
			}
			builder.append(lf);
		}
		for(int i = 0; i < indent; i++)
		{
			builder.append(indentString);
		}
		builder.append(']');
		return builder.toString();
	}

	public byte[] normalize()
	{
		ArrayList<byte[]> byteList = new ArrayList<byte[]>();
		int length = 0;
		for(int i = 0; i < list.size(); i++)
		{
			JSON obj = list.get(i);
			byte[] data = obj.normalize();
			length += data.length;
			byteList.add(data);
		}
		if( list.size() == 0 )
		{
			length = 2;
		}
		else
		{
			// n elements need n-1 commas plus two brackets, so n+1 bytes beyond their own. Three
			// one-byte items therefore make seven bytes, "[1,2,3]".
			length += list.size() + 1;
		}
		byte[] ret = new byte[length];
		int pos = 0;
		ret[pos++] = '[';
		for(int i = 0; i < byteList.size(); i++)
		{
			byte[] item = byteList.get(i);
			System.arraycopy(item, 0, ret, pos, item.length);
			pos += item.length;
			if( i != byteList.size() - 1 )
			{
				ret[pos++] = ',';
			}
		}
		ret[pos] = ']';
		return ret;
	}
	
	public boolean isEmpty()
	{
		return list.isEmpty();
	}
}
