/*
 * Stores named JSON values in a hash map and renders them as indented text or as canonical bytes.
 * add and put both replace any value already stored under the name, and put also returns this for
 * chaining. encode follows the map's iteration order, whereas normalize sorts the names first, so
 * equal contents give the same bytes whatever order they were added in.
 */
package net.belrerix.pki.encoding.json;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class JSONObject extends JSON
{
	private HashMap<String, JSON> map = new HashMap<String, JSON>();
	
	public JSONObject()
	{		
	}
	
	public JSON getValue(String name)
	{
		return map.get(name);
	}
	
	public void add(String name, JSON value)
	{
		map.put(name, value);
	}
	
	public JSONObject put(String name, JSON value)
	{
		map.put(name, value);
		return this;
	}
	
	public Set<String> nameSet()
	{
		// Returns the map's live key view, so removing a name through it also removes its value.
		return map.keySet();
	}
	
	public String encode(String lf, int indent, String indentString)
	{
		StringBuffer builder = new StringBuffer();
		for(int i = 0; i < indent; i++)
		{
			builder.append(indentString);
		}
		builder.append('{');
		builder.append(lf);
		Set<Map.Entry<String, JSON>> set = map.entrySet();
		Iterator<Map.Entry<String, JSON>> it = set.iterator();
		while(it.hasNext())
		{
			Map.Entry<String, JSON> item = it.next();
			builder.append(new JSONString(item.getKey()).encode(lf, indent + 1, indentString));
			builder.append(':');
			JSON value = item.getValue();
			// Nested objects and arrays start on a new line with their own indentation. Other
			// values follow the colon directly and are encoded at depth zero.
			if( value instanceof JSONObject || value instanceof JSONArray )
			{
				builder.append(lf);
				builder.append(value.encode(lf, indent + 1, indentString));
			}
			else
			{
				builder.append(value.encode(lf, 0, ""));
			}
			builder.append(',');
			builder.append(lf);
		}
		// drop the trailing separator after the last member
		if( !map.isEmpty() )
		{
			// Each member ended with ',' plus lf. This removes the lf characters and the comma,
			// then restores one lf, so {"a":1} at depth 0 becomes "{\n\t\"a\":1\n}".
			for(int i = 0; i < lf.length(); i++)
				builder.deleteCharAt(builder.length() - 1);
			builder.deleteCharAt(builder.length() - 1);
			builder.append(lf);
		}
		for(int i = 0; i < indent; i++)
		{
			builder.append(indentString);
		}
		builder.append('}');
		return builder.toString();
	}

	public byte[] normalize()
	{
		Set<String> names = nameSet();
		ArrayList<String> sortNames = new ArrayList<String>();
		Iterator<String> it = names.iterator();
		while(it.hasNext())
		{
			String name = it.next();
			sortNames.add(name);
		}
		// Natural String order compares UTF-16 code units.
		Collections.sort(sortNames);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			byte[] data = new byte[1];
			data[0] = '{';
			out.write(data);
			for(int i = 0; i < sortNames.size(); i++)
			{
				String name = sortNames.get(i);
				out.write(new JSONString(name).normalize());
				data[0] = ':';
				out.write(data);
				out.write(getValue(name).normalize());
				if( i != sortNames.size() - 1 )
				{
					data[0] = ',';
					out.write(data);
				}
			}
			data[0] = '}';
			out.write(data);
			return out.toByteArray();
		}
		catch(Exception e)
		{
			
		}
		return null;
	}
	
	public boolean isEmpty()
	{
		return map.isEmpty();
	}
}
