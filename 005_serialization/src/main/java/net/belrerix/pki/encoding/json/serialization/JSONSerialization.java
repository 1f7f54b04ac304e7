/*
 * Converts between annotated Java objects and the JSON tree types (JSONObject, JSONArray and so
 * on) by reflection, in both directions. parse creates an instance of a class marked Serializable
 * through its no-argument constructor. It then fills each declared field that isSerializable
 * accepts from the JSON member named by getEncodeName, passing the value through parseField, which
 * picks a conversion from the JSON node kind and the target type. encode walks the same declared
 * fields the other way through encodeField, and collection elements go through encodeElementField.
 * Nested objects, arrays, lists, sets and maps recurse back into these entry points, and per-field
 * annotations steer both directions the same way so that encoded output parses back.
 */
package net.belrerix.pki.encoding.json.serialization;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONBoolean;
import net.belrerix.pki.encoding.json.JSONNull;
import net.belrerix.pki.encoding.json.JSONNumber;
import net.belrerix.pki.encoding.json.JSONObject;
import net.belrerix.pki.encoding.json.JSONString;

public final class JSONSerialization {
	/**
	 * Range limits are held as BigDecimal so a JSON number can be compared exactly before
	 * narrowing, because intValue or longValue on an out-of-range BigDecimal would silently keep
	 * only the low-order bits.
	 */
	private static final BigDecimal INT_MAX = new BigDecimal(BigInteger.valueOf(Integer.MAX_VALUE));
	private static final BigDecimal INT_MIN = new BigDecimal(BigInteger.valueOf(Integer.MIN_VALUE));
	private static final BigDecimal LONG_MAX = new BigDecimal(BigInteger.valueOf(Long.MAX_VALUE));
	private static final BigDecimal LONG_MIN = new BigDecimal(BigInteger.valueOf(Long.MIN_VALUE));
	private static final BigDecimal BYTE_MAX = new BigDecimal(BigInteger.valueOf(Byte.MAX_VALUE));
	private static final BigDecimal BYTE_MIN = new BigDecimal(BigInteger.valueOf(Byte.MIN_VALUE));
	/**
	 * Bounds 0..255 apply only to byte fields annotated Unsigned; the signed BYTE_MIN/BYTE_MAX
	 * pair covers the rest.
	 */
	private static final BigDecimal UNSIGNED_BYTE_MIN = BigDecimal.ZERO;
	private static final BigDecimal UNSIGNED_BYTE_MAX = new BigDecimal(0xFF);

	/**
	 * Requires a JSONObject and a class with the Serializable annotation and a no-argument
	 * constructor. Only fields declared directly on clazz are read; superclass fields are not
	 * visited. A member missing from the JSON reaches parseField as null, so it fails for
	 * primitive fields and Required fields and otherwise sets the field to null. The object is
	 * created before any member check, so a later failure discards a partly filled instance.
	 */
	public static <T> T parse(JSON json, Class<T> clazz) throws PkiException {
		if (!(json instanceof JSONObject))
			throw new PkiException("not json object");
		if (clazz == null)
			throw new PkiException("clazz is null");

		if (!(json instanceof JSONObject))
			throw new PkiException("not JSONObject");
		JSONObject jsonObject = (JSONObject) json;

		Serializable serializable = clazz.getAnnotation(Serializable.class);

		if (serializable == null)
			throw new PkiException("no Serializable Annotation");
		// When the class is not extensible, the names that matched a field are collected so that
		// JSON members with no matching field can be detected after the loop.
		boolean extensible = serializable.extensible();
		Set<String> jsonDataName = null;
		if (!extensible) {
			jsonDataName = new HashSet<String>();
		}

		T obj;
		try {
			obj = clazz.newInstance();
		} catch (Exception e) {
			throw new PkiException("new Object fail", e);
		}

		Field[] fields = clazz.getDeclaredFields();
		// An early reject: if there are more members than declared fields (transient and static
		// final ones included in the count), some member cannot match. For example, 5 members
		// against 3 fields fails here.
		if (!extensible && jsonObject.nameSet().size() > fields.length)
			throw new PkiException("too much json data");
		for (Field field : fields) {
			if (isSerializable(field)) {
				String fieldName = getEncodeName(field);
				JSON value = jsonObject.getValue(fieldName);
				// Only names actually present in the JSON are recorded. Fields absent from the
				// JSON do not count toward the match total.
				if (!extensible && value != null) {
					jsonDataName.add(fieldName);
				}
				Object fieldValue = parseField(value, field, null);
				// Needed so private fields can be written. Any failure in field.set is turned into
				// a PkiException naming the encoded field name.
				field.setAccessible(true);
				try {
					field.set(obj, fieldValue);
				} catch (Exception e) {
					throw new PkiException("set field(" + fieldName + ") value fail");
				}
			}
		}
		// Exact unknown-member check. For JSON members {a, b, x} and fields a, b, c, the matched
		// set is {a, b} (size 2) against 3 members, so parsing fails because of x.
		if (!extensible && jsonObject.nameSet().size() > jsonDataName.size())
			throw new PkiException("too much json data");
		return obj;
	}

	/**
	 * A field is skipped when it carries Transient or is both static and final. Static-only or
	 * final-only fields are still processed in both directions.
	 */
	private static boolean isSerializable(Field field) throws PkiException {
		Transient basicField = field.getAnnotation(Transient.class);
		if (basicField != null)
			return false;
		int modifiers = field.getModifiers();
		if ((modifiers & (Modifier.STATIC | Modifier.FINAL)) == (Modifier.STATIC | Modifier.FINAL))
			return false;
		return true;
	}

	/**
	 * Central decoder. A null elementType means the field itself is being decoded. A non-null
	 * elementType means one element of that field's array, list, set or map is being decoded.
	 * Annotations are always read from the field, so they apply to the field and to every element
	 * alike. Values come back boxed; field.set and Array.set unbox them for primitive targets.
	 */
	private static Object parseField(JSON json, Field field, Class elementType) throws PkiException {
		Class fieldType;
		boolean isElement;
		if (elementType == null) {
			isElement = false;
			fieldType = field.getType();
		} else {
			isElement = true;
			fieldType = elementType;
		}
		Object value;
		CustomizedSerialize customizedAddition = field.getAnnotation(CustomizedSerialize.class);
		// The custom serializer is checked before the null handling, so it also receives a missing
		// (null) or JSONNull value and decides for itself what to return.
		if (customizedAddition != null) {
			value = parseCustomField(json, customizedAddition.value(), fieldType);
			return value;
		}
		// A missing member and an explicit JSON null are treated the same way.
		if (json == null || json instanceof JSONNull) {
			// This also covers elements of primitive arrays. A JSON null inside the array for an
			// int[] field fails here.
			if (fieldType.isPrimitive()) {
				throw new PkiException("primitive type must be not null");
			}
			Required annotationRequired = field.getAnnotation(Required.class);
			if (annotationRequired != null) {
				// bit 1: the field itself is required, bit 2: its elements are required
				int requiredValue = annotationRequired.value();
				// Required is a bit mask. A value of 1 allows null elements but not a null field,
				// 2 forbids only null elements, and 3 forbids both.
				if (isElement && (requiredValue & 2) != 0) {
					throw new PkiException(
							"required field " + field.getName() + " element must not be null");
				}
				if (!isElement && (requiredValue & 1) != 0) {
					throw new PkiException("required field " + field.getName() + " must not be null");
				}
			}
			return null;
		}

		if (json instanceof JSONBoolean) {
			boolean jsonValue = ((JSONBoolean) json).isTrue();
			// No coercion is done: a JSON boolean can fill only a boolean or Boolean target, and a
			// number or string in that position fails in its own branch.
			if (fieldType.equals(boolean.class) || fieldType.equals(Boolean.class)) {

				if (jsonValue)
					return Boolean.TRUE;
				return Boolean.FALSE;

			} else {
				throw new PkiException("deserialize boolean fail");
			}
		}

		if (json instanceof JSONNumber) {
			BigDecimal jsonValue = ((JSONNumber) json).getNumber();
			if (fieldType.equals(int.class) || fieldType.equals(Integer.class)) {
				int fieldValue;
				try {
					// Rejects fractions while accepting integral values in any notation. For 5.0,
					// stripping zeros gives 5 with scale 0, which is accepted. For 5.5 the scale
					// is 1, which is rejected. For 1E+3 the scale is -3, which is accepted as
					// 1000. Zero skips the test, so values such as 0.00 count as integral.
					if (jsonValue.signum() != 0 && jsonValue.stripTrailingZeros().scale() > 0)
						throw new ArithmeticException();
				} catch (ArithmeticException e) {
					throw new PkiException("number has fractional part");
				}
				// Range check before intValue. For example, 2147483648 is above INT_MAX and is
				// rejected instead of wrapping to a negative int.
				if (jsonValue.compareTo(INT_MAX) <= 0 && jsonValue.compareTo(INT_MIN) >= 0) {
					fieldValue = jsonValue.intValue();
					return fieldValue;
				}
				throw new PkiException("number value out of integer range");
			} else if (fieldType.equals(long.class) || fieldType.equals(Long.class)) {
				long fieldValue;
				try {
					if (jsonValue.signum() != 0 && jsonValue.stripTrailingZeros().scale() > 0)
						throw new ArithmeticException();
				} catch (ArithmeticException e) {
					throw new PkiException("number has fractional part");
				}
				if (jsonValue.compareTo(LONG_MAX) <= 0 && jsonValue.compareTo(LONG_MIN) >= 0) {
					fieldValue = jsonValue.longValue();
					return fieldValue;
				}
				throw new PkiException("number value out of long range");
			} else if (fieldType.equals(double.class) || fieldType.equals(Double.class)) {
				// Doubles get no integral or range check. BigDecimal.doubleValue rounds to the
				// nearest double and yields infinity for magnitudes beyond the double range.
				return jsonValue.doubleValue();
			} else if (fieldType.equals(byte.class) || fieldType.equals(Byte.class)) {
				byte fieldValue;
				int tempValue;
				try {
					if (jsonValue.signum() != 0 && jsonValue.stripTrailingZeros().scale() > 0)
						throw new ArithmeticException();
				} catch (ArithmeticException e) {
					throw new PkiException("number has fractional part");
				}
				// With Unsigned, the accepted range is 0..255 and values of 128 and up are shifted
				// down by 256 into the signed byte. So 200 becomes -56 and 255 becomes -1, which
				// mirrors the +256 applied when encoding.
				Unsigned annotationUnsigned = field.getAnnotation(Unsigned.class);
				if (annotationUnsigned != null) {
					if (jsonValue.compareTo(UNSIGNED_BYTE_MAX) <= 0
							&& jsonValue.compareTo(UNSIGNED_BYTE_MIN) >= 0) {
						tempValue = jsonValue.intValue();
						if (tempValue >= 128)
							tempValue -= 256;
						fieldValue = (byte) tempValue;
						return fieldValue;
					}
					throw new PkiException("number value out of unsigned byte range");
				}

				if (jsonValue.compareTo(BYTE_MAX) <= 0 && jsonValue.compareTo(BYTE_MIN) >= 0) {
					fieldValue = (byte) jsonValue.intValue();
					return fieldValue;
				}
				throw new PkiException("number value out of byte range");
			} else {
				// Other numeric targets (float, short, BigDecimal and so on) are not supported
				// from a JSON number.
				throw new PkiException("deserialize number fail");
			}
		}

		if (json instanceof JSONString) {
			String jsonValue = ((JSONString) json).getString();
			if (fieldType.equals(String.class)) {
				return jsonValue;
			} else if (fieldType.equals(Date.class)) {
				return parseDateField(jsonValue, field);
			} else if (fieldType.equals(long.class) || fieldType.equals(Long.class)) {
				try {
					return Long.parseLong(jsonValue);
				} catch (NumberFormatException e) {
					throw new PkiException("not long string");
				}
			} else if (fieldType.equals(int.class) || fieldType.equals(Integer.class)) {
				try {
					return Integer.parseInt(jsonValue);
				} catch (NumberFormatException e) {
					throw new PkiException("not integer string");
				}
			} else if (fieldType.isArray() && fieldType.getComponentType().getName().equals("byte")) {
				return String2ByteArray(jsonValue, field);
			} else {
				throw new PkiException("deserialize string fail");
			}
		}

		if (json instanceof JSONArray) {
			JSONArray jsonValue = (JSONArray) json;
			if (fieldType.isArray()) {
				// Arrays take their element type from the field's declared component type. Nested
				// arrays recurse, because each element is decoded again with that component type.
				return parseArrayField(jsonValue, field, fieldType.getComponentType());
			} else if (fieldType.equals(List.class) || fieldType.equals(ArrayList.class)) {
				Class listType;
				Object fieldValue;
				// Lists need an element class, taken from ListValueType or else loaded by name
				// from ElementType. The result is always an ArrayList, so only List or ArrayList
				// field types are accepted.
				ListValueType annotationListValueType = field
						.getAnnotation(ListValueType.class);
				if (annotationListValueType != null) {
					listType = annotationListValueType.value();
				} else {
					ElementType annotationElementType = field
							.getAnnotation(ElementType.class);
					if (annotationElementType == null)
						throw new PkiException(
								"deserialize array fail,no ElementType or ListValueType");
					String elementClassName = annotationElementType.value();
					try {
						listType = Class.forName(elementClassName);
					} catch (ClassNotFoundException e) {
						throw new PkiException(
								"deserialize array fail,bad ElementType class name:" + elementClassName);
					}
				}

				fieldValue = parseListField(jsonValue, field, listType);
				return fieldValue;
			} else if (fieldType.equals(Set.class) || fieldType.equals(HashSet.class)) {
				Class setType;
				Object fieldValue;
				SetValueType annotationSetValueType = field
						.getAnnotation(SetValueType.class);
				// Sets need SetValueType, and the result is a HashSet, so only Set or HashSet
				// field types match.
				if (annotationSetValueType == null)
					throw new PkiException("deserialize array fail,no SetValueType");
				setType = annotationSetValueType.value();

				fieldValue = parseSetField(jsonValue, field, setType);
				return fieldValue;
			} else {
				throw new PkiException("deserialize array fail");
			}
		}

		if (json instanceof JSONObject) {
			JSONObject jsonValue = (JSONObject) json;
			// Objects become a HashMap when the target is Map or HashMap and MapValueType names
			// the value class. Any other target type is parsed recursively and must itself carry
			// the Serializable annotation.
			if (fieldType.equals(Map.class) || fieldType.equals(HashMap.class)) {
				MapValueType annotationMapValueType = field
						.getAnnotation(MapValueType.class);
				if (annotationMapValueType == null)
					throw new PkiException("deserialize object fail,no mapValueType");
				Class typeClass = annotationMapValueType.value();
				Object fieldValue;
				fieldValue = parseMapField(jsonValue, field, typeClass);
				return fieldValue;
			} else {
				Object fieldValue;
				fieldValue = parse(json, fieldType);
				return fieldValue;
			}
		}

		// Reached only for JSON node kinds that none of the checks above recognise.
		throw new PkiException("deserialize fail");
	}

	/**
	 * With a DateFormat annotation, the text is parsed by SimpleDateFormat in the JVM's default
	 * time zone and locale. Without the annotation, the fixed UTC form handled by
	 * parseDefaultDateField is used.
	 */
	private static Date parseDateField(String dataString, Field field) throws PkiException {
		DateFormat dateFormat = field.getAnnotation(DateFormat.class);
		if (dateFormat == null) {
			return parseDefaultDateField(dataString);
		}
		String formatString = dateFormat.value();
		if (formatString == null || formatString.length() == 0)
			throw new PkiException("no formatString");
		SimpleDateFormat dateFormatObj = new SimpleDateFormat(formatString);
		ParsePosition pos = new ParsePosition(0);
		// parse with a ParsePosition returns null on failure instead of throwing, and on success
		// it stops where the match ends. For that reason both the null result and the final index
		// are checked.
		Date date = dateFormatObj.parse(dataString, pos);

		if (date == null)
			throw new PkiException("bad date format string:" + dataString);
		// Trailing characters after a valid date are rejected, so the whole string must match the
		// pattern.
		if (pos.getIndex() != dataString.length())
			throw new PkiException("date string:" + dataString + " too must data");
		return date;
	}

	/**
	 * The string is converted to UTF-8 bytes for the byte-level check. Any non-ASCII character
	 * adds bytes and therefore fails the length or digit test.
	 */
	private static Date parseDefaultDateField(String dataString) throws PkiException {
		byte[] dataByte;
		try {
			dataByte = dataString.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("utf8 encode fail");
		}
		return UTCTimeDecode(dataByte);
	}

	/**
	 * Builds a decimal value from length ASCII digits starting at start. Callers must have already
	 * checked that these bytes are digits, because nothing is validated here.
	 */
	private static int GetInteger(byte[] buffer, int start, int length) {
		int value = 0;
		int i;
		for (i = 0; i < length; i++) {
			value = value * 10 + (buffer[i + start] - '0');
		}
		return value;
	}

	/**
	 * Accepts exactly 15 bytes: 14 digits followed by 'Z'. They are read as a 4-digit year and
	 * then 2 digits each for month, day, hour, minute and second. Calendar is lenient by default,
	 * so an out-of-range field such as month 13 rolls into the next year instead of failing.
	 */
	private static Date UTCTimeDecode(byte[] buffer) throws PkiException {
		int year, month, day, hour, minute, second;
		int length = buffer.length;
		if (length != 15) {
			throw new PkiException("bad date length");
		}
		for (int i = 0; i < length - 1; i++) {
			if (buffer[i] > '9' || buffer[i] < '0')
				throw new PkiException("bad date format");
		}
		if (buffer[length - 1] != 'Z') {
			throw new PkiException("bad date format");
		}
		year = GetInteger(buffer, 0, 4);
		month = GetInteger(buffer, 4, 2);
		day = GetInteger(buffer, 6, 2);
		hour = GetInteger(buffer, 8, 2);
		minute = GetInteger(buffer, 10, 2);
		second = GetInteger(buffer, 12, 2);
		Calendar calendar = Calendar.getInstance();
		// The time zone must be set before the fields are set so that they are interpreted as UTC
		// and not as local time.
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Calendar months are 0-based, hence month - 1.
		calendar.set(year, month - 1, day, hour, minute, second);
		// Calendar.getInstance starts from the current time, and set(year…second) leaves
		// milliseconds untouched. They are cleared so the result is deterministic.
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	private static Object parseArrayField(JSONArray jsonArray, Field field, Class elementClass)
			throws PkiException {
		// A byte[] field annotated Hex or Base64 must arrive as a JSON string. A JSON array for
		// such a field is refused instead of being decoded element by element.
		if (elementClass == null || "byte".equals(elementClass.getName())) {
			Hex annotationHex = field.getAnnotation(Hex.class);
			if (annotationHex != null) {
				throw new PkiException("Hex Annotation must be String not Array");
			}
			Base64 annotationBase64 = field.getAnnotation(Base64.class);
			if (annotationBase64 != null) {
				throw new PkiException("Base64 Annotation must be String not Array");
			}
		}

		int len = jsonArray.size();
		// Array.newInstance builds the array with the real component type, primitive types
		// included. Array.set then unboxes each element that parseField returns.
		Object object = Array.newInstance(elementClass, len);

		for (int i = 0; i < len; i++) {
			Array.set(object, i, parseField(jsonArray.get(i), field, elementClass));
		}
		return object;
	}

	/**
	 * Each member name becomes a map key, and each value is decoded with valueType under the
	 * field's annotations. A JSON null value becomes a null map entry unless Required bit 2
	 * forbids it.
	 */
	private static HashMap parseMapField(JSONObject jsonObject, Field field, Class valueType)
			throws PkiException {
		Set<String> nameSet = jsonObject.nameSet();
		HashMap fieldValue = new HashMap();
		Iterator<String> nameIterator = nameSet.iterator();
		while (nameIterator.hasNext()) {
			String name = nameIterator.next();

			Object object = parseField(jsonObject.getValue(name), field, valueType);
			fieldValue.put(name, object);
		}
		return fieldValue;
	}

	/**
	 * Element order and duplicates are kept exactly as they appear in the JSON array.
	 */
	private static ArrayList parseListField(JSONArray jsonArray, Field field, Class elementClass)
			throws PkiException {
		ArrayList fieldValue = new ArrayList();
		int len = jsonArray.size();
		for (int i = 0; i < len; i++) {
			Object object = parseField(jsonArray.get(i), field, elementClass);
			fieldValue.add(object);
		}
		return fieldValue;
	}

	/**
	 * Elements equal under equals/hashCode collapse, so [1, 1] becomes a set with one element.
	 */
	private static HashSet parseSetField(JSONArray jsonArray, Field field, Class elementClass)
			throws PkiException {
		HashSet fieldValue = new HashSet();
		int len = jsonArray.size();
		for (int i = 0; i < len; i++) {
			Object object = parseField(jsonArray.get(i), field, elementClass);
			fieldValue.add(object);
		}
		return fieldValue;
	}

	/**
	 * Hex takes precedence when both annotations are present. For Base64, the includeCrlf flag is
	 * passed to the decoder. A byte[] field with neither annotation cannot be filled from a
	 * string.
	 */
	private static byte[] String2ByteArray(String str, Field field) throws PkiException {
		net.belrerix.pki.encoding.json.serialization.Hex annotationHex = field
				.getAnnotation(net.belrerix.pki.encoding.json.serialization.Hex.class);
		if (annotationHex != null) {
			return net.belrerix.pki.encoding.Hex.decode(str);
		} else {
			net.belrerix.pki.encoding.json.serialization.Base64 annotationBase64 = field
					.getAnnotation(net.belrerix.pki.encoding.json.serialization.Base64.class);
			if (annotationBase64 != null)
				return net.belrerix.pki.encoding.Base64.decode(annotationBase64.includeCrlf(), str);
		}
		throw new PkiException("no Annotation,can not decode string");
	}

	/**
	 * Loads the named class, checks that it implements ISerialize, and creates a fresh instance
	 * through its no-argument constructor on every call. It then hands over the raw JSON node
	 * (possibly null) and the target type.
	 */
	private static Object parseCustomField(JSON json, String customClassName, Class fieldType)
			throws PkiException {
		Class clazz = null;
		Object object = null;
		ISerialize serialObject;
		if (customClassName == null || customClassName.length() == 0)
			throw new PkiException("no CustomizedSerialize class name");
		try {
			clazz = Class.forName(customClassName);
		} catch (ClassNotFoundException e) {
			throw new PkiException("no such class:" + customClassName, e);
		}

		if (!ISerialize.class.isAssignableFrom(clazz))
			throw new PkiException(customClassName + " not implement ISerialize");

		try {
			serialObject = (ISerialize) clazz.newInstance();
		} catch (Exception e) {
			throw new PkiException("new Object fail", e);
		}
		object = serialObject.parse(json, fieldType);
		return object;
	}

	/**
	 * Requires a non-null object whose runtime class carries the Serializable annotation. Only
	 * fields declared on that class are encoded, in the order getDeclaredFields returns them. A
	 * field whose encoding is null (a null value without EncodeNull) is left out of the object
	 * entirely, and parse later reads that missing member as null.
	 */
	public static JSON encode(Object obj) throws PkiException {
		if (obj == null)
			throw new PkiException("object is null");

		Class clazz = obj.getClass();
		Serializable serializable = (Serializable) clazz.getAnnotation(Serializable.class);
		if (serializable == null)
			throw new PkiException("no Serializable Annotation");

		Field[] fields = clazz.getDeclaredFields();
		JSONObject jsonObject = new JSONObject();
		for (Field field : fields) {
			if (isSerializable(field)) {
				String fieldName = getEncodeName(field);
				JSON json = encodeField(obj, field);
				if (json != null)
					jsonObject.add(fieldName, json);
			}
		}

		return jsonObject;
	}

	/**
	 * Both directions use this name, so a Name annotation renames the JSON member consistently for
	 * parse and encode.
	 */
	private static String getEncodeName(Field field) {
		Name annotationName = field.getAnnotation(Name.class);
		if (annotationName == null)
			return field.getName();
		else
			return annotationName.value();
	}

	/**
	 * Mirrors parseCustomField: the serializer class is resolved and instantiated per call and
	 * receives the raw field value, which may be null. A null result makes encode omit the member.
	 */
	private static JSON encodeCustomField(Object obj, Field field, String customClassName)
			throws PkiException {
		Class clazz = null;
		ISerialize serialObject;
		if (customClassName == null || customClassName.length() == 0)
			throw new PkiException("no CustomizedSerialize class name");
		try {
			clazz = Class.forName(customClassName);
		} catch (ClassNotFoundException e) {
			throw new PkiException("no such class:" + customClassName, e);
		}

		if (!ISerialize.class.isAssignableFrom(clazz))
			throw new PkiException(customClassName + " not implement ISerialize");
		try {
			serialObject = (ISerialize) clazz.newInstance();
		} catch (Exception e) {
			throw new PkiException("new Object fail", e);
		}
		Object value;
		try {
			field.setAccessible(true);
			value = field.get(obj);
		} catch (Exception e) {
			throw new PkiException("get value fail", e);
		}
		return serialObject.encode(value);
	}

	/**
	 * Encodes the value held by field on obj. Primitive fields are read with the typed getters,
	 * and only int, long, double, boolean and byte are supported. Reference fields are read once,
	 * null is handled through Required and EncodeNull, and the declared field type then selects
	 * the encoding.
	 */
	private static JSON encodeField(Object obj, Field field) throws PkiException {
		Class fieldType = field.getType();
		CustomizedSerialize customizedAddition = field.getAnnotation(CustomizedSerialize.class);
		if (customizedAddition != null) {
			JSON json = encodeCustomField(obj, field, customizedAddition.value());
			return json;
		}
		try {
			field.setAccessible(true);
			if (fieldType.isPrimitive()) {
				if (fieldType.equals(int.class)) {
					int value = field.getInt(obj);
					return new JSONNumber(value);
				} else if (fieldType.equals(long.class)) {
					long value = field.getLong(obj);
					return new JSONNumber(value);
				} else if (fieldType.equals(double.class)) {
					double value = field.getDouble(obj);
					// Whole-valued doubles are written without a fraction: 3.0 is written as 3, so
					// it also parses back into an int or long field. 2.5 is written through
					// Double.toString as 2.5. NaN or infinity makes BigDecimal.valueOf throw
					// NumberFormatException, an IllegalArgumentException, which the catch below
					// turns into a PkiException.
					if ((long) value == value) {
						return new JSONNumber(BigDecimal.valueOf((long) value));
					} else {
						return new JSONNumber(BigDecimal.valueOf(value));
					}
				} else if (fieldType.equals(boolean.class)) {
					boolean value = field.getBoolean(obj);
					if (value)
						return JSONBoolean.True;
					else
						return JSONBoolean.False;
				} else if (fieldType.equals(byte.class)) {
					byte value = field.getByte(obj);
					int tempValue = value;
					Unsigned annotationUnsigned = field.getAnnotation(Unsigned.class);
					// Unsigned bytes are written in 0..255: -1 becomes 255 and -56 becomes 200.
					if (annotationUnsigned != null && tempValue < 0)
						tempValue += 256;
					return new JSONNumber(BigDecimal.valueOf(tempValue));
				} else {
					throw new PkiException("unsupoort serialization type:" + fieldType.getName());
				}
			} else {
				Object value;
				value = field.get(obj);
				// For a null reference, Required bit 1 makes it an error and EncodeNull writes an
				// explicit JSON null. Otherwise null is returned, and encode drops the member.
				if (value == null) {
					Required annotationRequired = field.getAnnotation(Required.class);
					if (annotationRequired != null) {
						int requiredValue = annotationRequired.value();
						if ((requiredValue & 1) != 0)
							throw new PkiException("field " + field.getName() + " must not be null");
					}
					EncodeNull annotationEncodeNull = field.getAnnotation(EncodeNull.class);
					if (annotationEncodeNull != null)
						return JSONNull.Null;
					return null;
				}
				if (fieldType.equals(Integer.class)) {
					int intValue;
					intValue = (Integer) value;
					return new JSONNumber(intValue);
				} else if (fieldType.equals(Long.class)) {
					long longValue;
					longValue = (Long) value;
					return new JSONNumber(longValue);
				} else if (fieldType.equals(Double.class)) {
					double doubleValue;
					doubleValue = (Double) value;
					if ((long) doubleValue == doubleValue) {
						return new JSONNumber(BigDecimal.valueOf((long) doubleValue));
					} else {
						return new JSONNumber(BigDecimal.valueOf(doubleValue));
					}
				} else if (fieldType.equals(Boolean.class)) {
					boolean boolValue;
					boolValue = (Boolean) value;
					if (boolValue)
						return JSONBoolean.True;
					else
						return JSONBoolean.False;
				} else if (fieldType.equals(Byte.class)) {
					byte byteValue;
					byteValue = (Byte) value;
					int tempValue = byteValue;
					Unsigned annotationUnsigned = field.getAnnotation(Unsigned.class);
					if (annotationUnsigned != null && tempValue < 0)
						tempValue += 256;
					return new JSONNumber(BigDecimal.valueOf(tempValue));
				} else if (fieldType.equals(Date.class)) {
					return new JSONString(encodeDate((Date) value, field));
				} else if (fieldType.equals(String.class)) {
					return new JSONString((String) value);
				} else if (fieldType.isArray()) {
					Class arrayClass = fieldType.getComponentType();
					// Only byte[] can become a string, through Hex or Base64. For Base64, the
					// includeCrlf flag is passed as the first argument together with a width of 64
					// and a CRLF separator. Without either annotation, byte[] falls through to
					// encodeArrayField as an array of numbers, which parseArrayField reads back.
					if (arrayClass.getName().equals("byte")) {
						net.belrerix.pki.encoding.json.serialization.Hex annotationHex = field
								.getAnnotation(net.belrerix.pki.encoding.json.serialization.Hex.class);
						if (annotationHex != null) {
							return new JSONString(
									net.belrerix.pki.encoding.Hex.encode(annotationHex.value(), (byte[]) value));
						} else {
							net.belrerix.pki.encoding.json.serialization.Base64 annotationBase64 = field
									.getAnnotation(net.belrerix.pki.encoding.json.serialization.Base64.class);
							if (annotationBase64 != null) {
								String base64String;
								if (annotationBase64.includeCrlf())
									base64String = net.belrerix.pki.encoding.Base64.encode(true, 64, "\r\n",
											(byte[]) value, 0, ((byte[]) value).length);
								else
									base64String = net.belrerix.pki.encoding.Base64.encode(false, 64, "\r\n",
											(byte[]) value, 0, ((byte[]) value).length);
								return new JSONString(base64String);
							}
						}
					}
					return encodeArrayField(value, field, arrayClass);
				} else if (fieldType.equals(List.class) || fieldType.equals(ArrayList.class)) {
					// The element class is resolved exactly as parseField resolves it, with
					// ListValueType first and ElementType by name second, so encoding and parsing
					// agree on element handling.
					Class listClass = null;
					ListValueType annotationListValueType = field
							.getAnnotation(ListValueType.class);
					if (annotationListValueType != null) {
						listClass = annotationListValueType.value();
					} else {
						ElementType annotationElementType = field
								.getAnnotation(ElementType.class);
						if (annotationElementType == null)
							throw new PkiException(
									"serialize array fail,no ElementType or ListValueType");
						String elementClassName = annotationElementType.value();
						try {
							listClass = Class.forName(elementClassName);
						} catch (ClassNotFoundException e) {
							throw new PkiException(
									"serialize array fail,bad ElementType class name:" + elementClassName);
						}
					}

					return encodeListField((List) value, field, listClass);
				} else if (fieldType.equals(Map.class) || fieldType.equals(HashMap.class)) {
					MapValueType annotationMapValueType = field
							.getAnnotation(MapValueType.class);
					if (annotationMapValueType == null)
						throw new PkiException("serialize object fail,no MapValueType");
					Class typeClass = annotationMapValueType.value();
					return encodeMapField((Map) value, field, typeClass);
				} else if (fieldType.equals(Set.class) || fieldType.equals(HashSet.class)) {
					SetValueType annotationSetValueType = field
							.getAnnotation(SetValueType.class);
					if (annotationSetValueType == null)
						throw new PkiException("serialize object fail,no SetValueType");
					Class typeClass = annotationSetValueType.value();
					return encodeSetField((Set) value, field, typeClass);
				} else {
					// Any other type is encoded recursively as an object, so its runtime class
					// needs the Serializable annotation.
					return encode(value);
				}
			}
		} catch (IllegalArgumentException e) {
			throw new PkiException("get value fail", e);
		} catch (IllegalAccessException e) {
			throw new PkiException("get value fail", e);
		}
	}

	/**
	 * Keys must be Strings because they become member names. A null value is written as JSON null,
	 * so the key is always kept even without EncodeNull. Output order follows the map's iteration
	 * order.
	 */
	private static JSONObject encodeMapField(Map mapValue, Field field, Class elementClass)
			throws PkiException {
		JSONObject jsonObject = new JSONObject();
		Set<Object> nameSet = mapValue.keySet();
		for (Object nameObject : nameSet) {
			if (!(nameObject instanceof String))
				throw new PkiException("the key of map is not string");
			String name = (String) nameObject;
			JSON json = encodeElementField(mapValue.get(nameObject), field, elementClass);
			if (json == null)
				jsonObject.add(name, JSONNull.Null);
			else
				jsonObject.add(name, json);
		}
		return jsonObject;
	}

	/**
	 * The DateFormat pattern here should match the one used by parseDateField. With no annotation,
	 * the value is written in the 15-character UTC form that UTCTimeDecode reads.
	 */
	private static String encodeDate(Date dateValue, Field field) throws PkiException {
		DateFormat dateFormat = field.getAnnotation(DateFormat.class);
		if (dateFormat == null) {
			return encodeUTCTime(dateValue);
		}
		String formatString = dateFormat.value();
		if (formatString == null || formatString.length() == 0)
			throw new PkiException("no formatString");
		SimpleDateFormat dateFormatObj = new SimpleDateFormat(formatString);
		return dateFormatObj.format(dateValue);
	}

	private static JSONArray encodeArrayField(Object arrayValue, Field field, Class elementClass)
			throws PkiException {

		JSONArray jsonArray = new JSONArray();
		// Array.get boxes primitive elements, which is why encodeElementField's primitive branches
		// cast to the wrapper types. Null elements become JSON null so that every index keeps its
		// position.
		int len = Array.getLength(arrayValue);
		for (int i = 0; i < len; i++) {
			JSON json = encodeElementField(Array.get(arrayValue, i), field, elementClass);
			if (json == null)
				jsonArray.add(JSONNull.Null);
			else
				jsonArray.add(json);
		}
		return jsonArray;
	}

	private static JSONArray encodeListField(List listValue, Field field, Class elementClass)
			throws PkiException {
		JSONArray jsonArray = new JSONArray();
		// Iteration order is the list's order, and null elements are written as JSON null in
		// place.
		for (Object object : listValue) {
			JSON json = encodeElementField(object, field, elementClass);
			if (json == null)
				jsonArray.add(JSONNull.Null);
			else
				jsonArray.add(json);
		}
		return jsonArray;
	}

	private static JSONArray encodeSetField(Set setValue, Field field, Class elementClass)
			throws PkiException {
		JSONArray jsonArray = new JSONArray();
		// The output order follows the set's iteration order, which for a HashSet need not match
		// the order elements were added.
		for (Object object : setValue) {
			JSON json = encodeElementField(object, field, elementClass);
			if (json == null)
				jsonArray.add(JSONNull.Null);
			else
				jsonArray.add(json);
		}
		return jsonArray;
	}

	/**
	 * The year is read in UTC and must fit the four-digit field, so years outside 0..9999 are
	 * rejected instead of being truncated by writeInt.
	 */
	private static String encodeUTCTime(Date time) throws PkiException {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.setTime(time);

		int year = calendar.get(Calendar.YEAR);

		if (year < 0)
			throw new PkiException("year too small");
		else if (year > 9999)
			throw new PkiException("year too big");

		// Calendar.MONTH is 0-based, so 1 is added to get the printed month.
		int month = calendar.get(Calendar.MONTH) + 1;

		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int sec = calendar.get(Calendar.SECOND);
		return getTimeFormat(year, month, day, hour, minute, sec);

	}

	/**
	 * Lays out a 4-digit year, then 2 digits each for month, day, hour, minute and second, then
	 * 'Z', for 15 characters in total. The 64-character buffer is larger than needed; only the
	 * first charIndex characters become the string.
	 */
	private static String getTimeFormat(int year, int month, int day, int hour, int minute,
			int second) {

		int stringLength = 64;
		char[] timeChar = new char[stringLength];
		int charIndex = 0;
		writeInt(timeChar, charIndex, year, 4);
		charIndex += 4;
		writeInt(timeChar, charIndex, month, 2);
		charIndex += 2;
		writeInt(timeChar, charIndex, day, 2);
		charIndex += 2;
		writeInt(timeChar, charIndex, hour, 2);
		charIndex += 2;
		writeInt(timeChar, charIndex, minute, 2);
		charIndex += 2;
		writeInt(timeChar, charIndex, second, 2);
		charIndex += 2;
		timeChar[charIndex++] = 'Z';
		return new String(timeChar, 0, charIndex);
	}

	/**
	 * Zero-fills fixedLength slots and right-aligns the decimal digits: 5 with width 2 gives "05",
	 * and 42 with width 4 gives "0042". With more digits than the width, only the leading digits
	 * are kept, so 12345 with width 4 gives "1234".
	 */
	private static void writeInt(char[] dest, int offset, int srcInt, int fixedLength) {
		char[] src = new Integer(srcInt).toString().toCharArray();
		for (int i = 0; i < fixedLength; i++) {
			dest[offset + i] = '0';
		}
		int start;
		int len;
		if (src.length < fixedLength) {
			start = offset + fixedLength - src.length;
			len = src.length;
		} else {
			start = offset;
			len = fixedLength;
		}
		for (int i = 0; i < len; i++) {
			dest[start + i] = src[i];
		}
	}

	/**
	 * Encodes one element of an array, list, set or map value that belongs to field. fieldType is
	 * the element class, and the value is cast to it, so an element of another type raises
	 * ClassCastException. A primitive fieldType occurs only for primitive arrays, whose elements
	 * arrive boxed from Array.get.
	 */
	private static JSON encodeElementField(Object obj, Field field, Class fieldType)
			throws PkiException {
		try {
			field.setAccessible(true);
			if (fieldType.isPrimitive()) {
				if (fieldType.equals(int.class)) {
					int intValue;
					intValue = (Integer) obj;
					return new JSONNumber(intValue);
				} else if (fieldType.equals(long.class)) {
					long longValue;
					longValue = (Long) obj;
					return new JSONNumber(longValue);
				} else if (fieldType.equals(double.class)) {
					double doubleValue;
					doubleValue = (Double) obj;
					if ((long) doubleValue == doubleValue) {
						return new JSONNumber(BigDecimal.valueOf((long) doubleValue));
					} else {
						return new JSONNumber(BigDecimal.valueOf(doubleValue));
					}
				} else if (fieldType.equals(boolean.class)) {
					boolean boolValue;
					boolValue = (Boolean) obj;
					if (boolValue)
						return JSONBoolean.True;
					else
						return JSONBoolean.False;
				} else if (fieldType.equals(byte.class)) {
					byte byteValue;
					byteValue = (Byte) obj;
					int tempValue = byteValue;
					Unsigned annotationUnsigned = field.getAnnotation(Unsigned.class);
					if (annotationUnsigned != null && tempValue < 0)
						tempValue += 256;
					return new JSONNumber(BigDecimal.valueOf(tempValue));
				} else {
					throw new PkiException("unsupoort serialization type:" + fieldType.getName());
				}
			} else {
				Object value;
				value = obj;
				// For a null element, Required bit 2 makes it an error and EncodeNull returns JSON
				// null. Otherwise null is returned, and the calling collection encoder writes JSON
				// null anyway to keep the element's slot.
				if (value == null) {
					Required annotationRequired = field.getAnnotation(Required.class);
					if (annotationRequired != null) {
						int requiredValue = annotationRequired.value();
						if ((requiredValue & 2) != 0)
							throw new PkiException(
									"field " + field.getName() + " element must not be null");
					}
					EncodeNull annotationEncodeNull = field.getAnnotation(EncodeNull.class);
					if (annotationEncodeNull != null)
						return JSONNull.Null;
					return null;
				}
				if (fieldType.equals(Integer.class)) {
					int intValue;
					intValue = (Integer) value;
					return new JSONNumber(intValue);
				} else if (fieldType.equals(Long.class)) {
					long longValue;
					longValue = (Long) value;
					return new JSONNumber(longValue);
				} else if (fieldType.equals(Double.class)) {
					double doubleValue;
					doubleValue = (Double) value;
					if ((long) doubleValue == doubleValue) {
						return new JSONNumber(BigDecimal.valueOf((long) doubleValue));
					} else {
						return new JSONNumber(BigDecimal.valueOf(doubleValue));
					}
				} else if (fieldType.equals(Boolean.class)) {
					boolean boolValue;
					boolValue = (Boolean) value;
					if (boolValue)
						return JSONBoolean.True;
					else
						return JSONBoolean.False;
				} else if (fieldType.equals(Byte.class)) {
					byte byteValue;
					byteValue = (Byte) value;
					int tempValue = byteValue;
					// Annotations come from the enclosing field, so Unsigned on a List of Byte
					// makes every element unsigned, and a DateFormat on the field applies to each
					// Date element.
					Unsigned annotationUnsigned = field.getAnnotation(Unsigned.class);
					if (annotationUnsigned != null && tempValue < 0)
						tempValue += 256;
					return new JSONNumber(BigDecimal.valueOf(tempValue));
				} else if (fieldType.equals(Date.class)) {
					return new JSONString(encodeDate((Date) value, field));
				} else if (fieldType.equals(String.class)) {
					return new JSONString((String) value);
				} else if (fieldType.isArray()) {
					Class arrayClass = fieldType.getComponentType();
					if (arrayClass.getName().equals("byte")) {
						Hex annotationHex = field.getAnnotation(Hex.class);
						if (annotationHex != null) {
							return new JSONString(net.belrerix.pki.encoding.Hex.encode(true, (byte[]) value));
						} else {
							net.belrerix.pki.encoding.json.serialization.Base64 annotationBase64 = field
									.getAnnotation(net.belrerix.pki.encoding.json.serialization.Base64.class);
							if (annotationBase64 != null) {
								String base64String;
								if (annotationBase64.includeCrlf())
									base64String = net.belrerix.pki.encoding.Base64.encode(true, 64, "\r\n",
											(byte[]) value, 0, ((byte[]) value).length);
								else
									base64String = net.belrerix.pki.encoding.Base64.encode(false, 64, "\r\n",
											(byte[]) value, 0, ((byte[]) value).length);
								return new JSONString(base64String);
							}
						}
					}
					// Nested arrays recurse with their own component type, so a byte[][] field
					// becomes a JSON array whose inner byte arrays follow the same Hex, Base64 or
					// number-array rules.
					return encodeArrayField(value, field, arrayClass);
				} else if (fieldType.equals(List.class) || fieldType.equals(ArrayList.class)) {
					Class listClass = null;
					ListValueType annotationListValueType = field
							.getAnnotation(ListValueType.class);
					if (annotationListValueType != null) {
						listClass = annotationListValueType.value();
					} else {
						ElementType annotationElementType = field
								.getAnnotation(ElementType.class);
						if (annotationElementType == null)
							throw new PkiException(
									"serialize array fail,no ElementType or ListValueType");
						String elementClassName = annotationElementType.value();
						try {
							listClass = Class.forName(elementClassName);
						} catch (ClassNotFoundException e) {
							throw new PkiException(
									"serialize array fail,bad ElementType class name:" + elementClassName);
						}
					}

					return encodeListField((List) value, field, listClass);
				} else if (fieldType.equals(Map.class) || fieldType.equals(HashMap.class)) {
					MapValueType annotationMapValueType = field
							.getAnnotation(MapValueType.class);
					if (annotationMapValueType == null)
						throw new PkiException("serialize object fail,no MapValueType");
					Class typeClass = annotationMapValueType.value();
					return encodeMapField((Map) value, field, typeClass);
				} else if (fieldType.equals(Set.class) || fieldType.equals(HashSet.class)) {
					SetValueType annotationSetValueType = field
							.getAnnotation(SetValueType.class);
					if (annotationSetValueType == null)
						throw new PkiException("serialize object fail,no SetValueType");
					Class typeClass = annotationSetValueType.value();
					return encodeSetField((Set) value, field, typeClass);
				} else {
					// An element of any other class is encoded as a nested object and must carry
					// the Serializable annotation.
					return encode(value);
				}
			}
		} catch (IllegalArgumentException e) {
			throw new PkiException("get value fail", e);
		}
	}

}
