/*
 * Converts between annotated Java objects and this library's JSON tree types by reflection, in
 * both directions. parse creates an instance of a class carrying the Serializable annotation,
 * walks its declared fields and hands each matching JSON value to parseField, which dispatches on
 * the JSON node kind and the target type and recurses through arrays, lists, sets, maps and nested
 * objects. encode walks the same fields to build a JSONObject, using encodeField for a field's
 * value and encodeElementField for array, list and set elements and for map values. Both
 * directions read the same per-field annotations, so a class round-trips only when each side sees
 * the same annotations. The class keeps no state between calls beyond its constant numeric bounds.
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

final public class JSONSerialization {
	/**
	 * Range bounds for parseField's integer checks, held as BigDecimal so they can be compared
	 * with compareTo, which ignores scale (5 and 5.00 compare equal).
	 */
	private static final BigDecimal INT_MAX = new BigDecimal(BigInteger.valueOf(2147483647L));
	private static final BigDecimal INT_MIN = new BigDecimal(BigInteger.valueOf(-2147483648L));
	private static final BigDecimal LONG_MAX = new BigDecimal(BigInteger.valueOf(Long.MAX_VALUE));
	private static final BigDecimal LONG_MIN = new BigDecimal(BigInteger.valueOf(Long.MIN_VALUE));
	private static final BigDecimal BYTE_MAX = new BigDecimal(BigInteger.valueOf(127L));
	private static final BigDecimal BYTE_MIN = new BigDecimal(BigInteger.valueOf(-128L));
	/**
	 * Range 0..255 accepted for a byte field marked Unsigned, against -128..127 for a plain byte.
	 */
	private static final BigDecimal UNSIGNED_BYTE_MIN = BigDecimal.ZERO;
	private static final BigDecimal UNSIGNED_BYTE_MAX = new BigDecimal(255);

	// 按对象注解描述解析json到对象中
	public static <T> T parse(JSON input, Class<T> clazz) throws PkiException {
		if (!(input instanceof JSONObject)) {
			throw new PkiException("not json object");
		}
		if (clazz == null) {
			throw new PkiException("clazz is null");
		}
		if (!(input instanceof JSONObject)) {
			throw new PkiException("not JSONObject");
		}

		JSONObject jsonObject = (JSONObject) input;
		// The class-level annotation is required; its extensible flag decides whether JSON names
		// with no matching field are tolerated (true) or rejected (false).
		Serializable Serializable = clazz.getAnnotation(Serializable.class);
		if (Serializable == null) {
			throw new PkiException("no Serializable Annotation");
		}
		boolean extensible = Serializable.extensible(); // 是否可扩展

		// The set is created only in non-extensible mode, and every later use of it is guarded by
		// the same !extensible test.
		Set<String> usedJsonNames = null;
		if (!extensible) {
			usedJsonNames = new HashSet<String>();
		}
		T result = null;
		try {
			// Needs an accessible no-argument constructor; any failure to instantiate is wrapped
			// in PkiException with the cause attached.
			result = clazz.newInstance();
		} catch (Exception e) {
			throw new PkiException("new Object fail", e);
		}

		// getDeclaredFields returns only fields declared on clazz itself, so inherited fields are
		// neither filled nor counted in the checks below.
		Field[] fields = clazz.getDeclaredFields();

		// Early bound only: fields.length also counts transient and static final fields, so
		// passing here does not yet prove every JSON name is used; the exact check follows the
		// loop.
		if (!extensible && jsonObject.nameSet().size() > fields.length) {// 不可扩展的情况下，编码的json比接收bean的字段多，说明处理不了，抛出异常
			throw new PkiException("too much json data");
		}

		for (Field field : fields) {
			if (isSerializable(field)) {
				String name = getEncodeName(field);
				// An absent name yields null, which parseField treats like JSON null, so a missing
				// entry leaves the field null unless it is primitive or Required.
				JSON value = jsonObject.getValue(name);
				if (!extensible && value != null) {
					usedJsonNames.add(name);
				}
				// A null element class tells parseField to use the field's own type and to treat
				// the value as the field itself, not as an element.
				Object fieldResult = parseField(value, field, null);
				field.setAccessible(true);
				try {
					field.set(result, fieldResult);
				} catch (Exception e) {
					throw new PkiException("set field(" + name + ") value fail");
				}
			}
		}
		// Example: JSON names {a,b,c} and bean fields a, b, x: the early check passes (3 > 3 is
		// false), but only a and b were used, so 3 > 2 rejects the unknown name c.
		if (!extensible && jsonObject.nameSet().size() > usedJsonNames.size()) {// 不可扩展的情况下，编码的json比接收bean使用的字段多，说明json携带了不需要的数据，抛出异常
			throw new PkiException("too much json data");
		}
		return result;
	}

	/**
	 * Excludes a field only when it carries Transient or is both static and final; a static
	 * non-final field is still serialized, because the mask test requires both bits set.
	 */
	private static boolean isSerializable(Field field) throws PkiException {
		Transient Transient = field.getAnnotation(Transient.class);
		if (Transient != null) {
			return false;
		} else if ((field.getModifiers() & (Modifier.FINAL | Modifier.STATIC)) == (Modifier.FINAL | Modifier.STATIC)) {
			return false;
		} else {
			return true;
		}
	}

	// field为要解码的字段，nextCls为数组、集合元素的类型，为null时使用字段本身的类型
	private static Object parseField(JSON source, Field field, Class nextCls) throws PkiException {
		// Selects which Required bit applies below: bit 1 when decoding the field itself, bit 2
		// when decoding one of its elements.
		boolean isSubElem = true;
		Class fieldType = null;
		if (null == nextCls) {
			isSubElem = false;
			fieldType = field.getType();
		} else {
			fieldType = nextCls;
		}
		// Checked before the null handling, so a custom serializer also receives absent or
		// JSON-null values, and the primitive and Required checks do not run for such fields.
		CustomizedSerialize CustomizedSerialize = field.getAnnotation(CustomizedSerialize.class);
		if (CustomizedSerialize != null) {// 对自定义字段反序列化
			String className = CustomizedSerialize.value();
			return parseCustomField(source, className, fieldType);
		} else if (source == null || source instanceof JSONNull) { // 反序列化为null
			// A null cannot be stored in a primitive, so this also rejects a null element of a
			// primitive array, whose element class is primitive.
			if (fieldType.isPrimitive()) {
				throw new PkiException("primitive type must be not null");
			}

			// The Required value is a bit mask: 1 forbids a null field, 2 forbids null elements,
			// and 3 enforces both.
			Required Required = field.getAnnotation(Required.class);
			if (Required != null) { // 检查非空字段
				int flag = Required.value();
				if (isSubElem && (flag & 2) != 0) { // 数组元素非空
					throw new PkiException("required field " + field.getName()
							+ " element must not be null");
				} else if (!isSubElem && (flag & 1) != 0) { // 字段非空
					throw new PkiException("required field " + field.getName()
							+ " must not be null");
				}
			}

			return null;
		}

		if (source instanceof JSONBoolean) {
			boolean value = ((JSONBoolean) source).isTrue();

			// A JSON boolean maps only to boolean or Boolean; any other target type is rejected.
			if (fieldType.equals(boolean.class) || fieldType.equals(Boolean.class)) {
				if (value) {
					return Boolean.TRUE;
				}
				return Boolean.FALSE;
			}

			throw new PkiException("deserialize boolean fail");
		} else if (source instanceof JSONNumber) {
			BigDecimal value = ((JSONNumber) source).getNumber();

			if (fieldType.equals(int.class) || fieldType.equals(Integer.class)) {
				try {
					// Rejects numbers with a fractional part: 5.00 strips to scale 0 and is
					// accepted, while 5.5 keeps scale 1 and is rejected. A value like 1E+3 strips
					// to a negative scale and is accepted as 1000. Zero is accepted without
					// stripping. The thrown ArithmeticException only routes into the catch that
					// reports the error.
					if (value.signum() != 0 && value.stripTrailingZeros().scale() > 0)
						throw new ArithmeticException();
				} catch (ArithmeticException e) {
					throw new PkiException("number has fractional part");
				}

				// After the integral check, the bounds make intValue exact: 2147483647 is
				// accepted, while 2147483648 exceeds INT_MAX and is rejected.
				if (value.compareTo(INT_MAX) <= 0 && value.compareTo(INT_MIN) >= 0) {
					return Integer.valueOf(value.intValue());
				} else {
					throw new PkiException("number value out of integer range");
				}
			} else if (fieldType.equals(long.class) || fieldType.equals(Long.class)) {
				try {
					if (value.signum() != 0 && value.stripTrailingZeros().scale() > 0)
						throw new ArithmeticException();
				} catch (ArithmeticException e) {
					throw new PkiException("number has fractional part");
				}

				if (value.compareTo(LONG_MAX) <= 0 && value.compareTo(LONG_MIN) >= 0) {
					return Long.valueOf(value.longValue());
				} else {
					throw new PkiException("number value out of long range");
				}
			} else if (fieldType.equals(double.class) || fieldType.equals(Double.class)) {
				// Doubles get no range or fraction check; doubleValue may round values that have
				// more precision than a double holds.
				return Double.valueOf(value.doubleValue());
			} else if (fieldType.equals(byte.class) || fieldType.equals(Byte.class)) {
				try {
					if (value.signum() != 0 && value.stripTrailingZeros().scale() > 0)
						throw new ArithmeticException();
				} catch (ArithmeticException e) {
					throw new PkiException("number has fractional part");
				}

				Unsigned Unsigned = field.getAnnotation(Unsigned.class);
				// An Unsigned byte accepts 0..255 and maps 128..255 onto the negative range: 200
				// becomes -56 and 255 becomes -1. The encode side adds 256 back.
				if (Unsigned != null) {
					if (value.compareTo(UNSIGNED_BYTE_MAX) <= 0
							&& value.compareTo(UNSIGNED_BYTE_MIN) >= 0) {
						int v = value.intValue();
						if (v >= 128) {
							v -= 256;
						}
						return Byte.valueOf((byte) v);
					} else {
						throw new PkiException("number value out of unsigned byte range");
					}
				} else {
					if (value.compareTo(BYTE_MAX) <= 0 && value.compareTo(BYTE_MIN) >= 0) {
						return Byte.valueOf((byte) value.intValue());
					} else {
						throw new PkiException("number value out of byte range");
					}
				}
			} else {
				// Other numeric targets, such as float, short or BigDecimal, are not supported
				// from a JSON number.
				throw new PkiException("deserialize number fail");
			}
		} else if (source instanceof JSONString) {
			// A JSON string can fill a String, a Date, an int or long written as decimal text, or
			// a byte[] decoded according to its Hex or Base64 annotation.
			String value = ((JSONString) source).getString();

			if (fieldType.equals(String.class)) {
				return value;
			} else if (fieldType.equals(Date.class)) {
				return parseDateField(value, field);
			} else if (fieldType.equals(long.class) || fieldType.equals(Long.class)) {
				try {
					// parseLong accepts an optional sign but no spaces or decimal point: "42"
					// gives 42L, while "4.2" or " 42" is rejected.
					return Long.parseLong(value);
				} catch (NumberFormatException e) {
					throw new PkiException("not long string");
				}
			} else if (fieldType.equals(int.class) || fieldType.equals(Integer.class)) {
				try {
					return Integer.parseInt(value);
				} catch (NumberFormatException e) {
					throw new PkiException("not integer string");
				}
			} else if (fieldType.isArray()
					&& fieldType.getComponentType().getName().equals("byte")) {
				return String2ByteArray(value, field);
			}

			throw new PkiException("deserialize string fail");
		} else if (source instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) source;

			// Each element is decoded by a recursive parseField call with the component type as
			// the element class.
			if (fieldType.isArray()) {
				Class elemCls = fieldType.getComponentType();

				return parseArrayField(jsonArray, field, elemCls);
			} else if (fieldType.equals(ArrayList.class) || fieldType.equals(List.class)) {

				Class elemCls = null;
				// ListValueType, a Class, takes priority over ElementType, whose class-name string
				// is resolved with Class.forName.
				ListValueType ListValueType = field.getAnnotation(ListValueType.class);
				if (ListValueType != null) {
					elemCls = ListValueType.value();
				} else {
					ElementType ElementType = field.getAnnotation(ElementType.class);
					if (ElementType == null) {
						throw new PkiException("deserialize array fail,no ElementType or ListValueType");
					}
					String ClassName = ElementType.value();
					try {
						elemCls = Class.forName(ClassName);
					} catch (ClassNotFoundException e) {
						throw new PkiException("deserialize array fail,bad ElementType class name:"
								+ ClassName);
					}
				}
				// The element class from the field's annotation applies to every element in the
				// list.
				return parseListField(jsonArray, field, elemCls);
			} else if (fieldType.equals(Set.class) || fieldType.equals(HashSet.class)) {
				Class elemCls = null;
				SetValueType SetValueType = field.getAnnotation(SetValueType.class);
				if (SetValueType == null) {
					throw new PkiException("deserialize array fail,no SetValueType");
				}
				elemCls = SetValueType.value();
				return parseSetField(jsonArray, field, elemCls);
			}

			throw new PkiException("deserialize array fail");
		} else if (source instanceof JSONObject) {
			// A JSON object becomes a Map with String keys when the target is Map or HashMap; any
			// other target is decoded as a nested annotated object.
			if (fieldType.equals(Map.class) || fieldType.equals(HashMap.class)) {
				Class valueCls = null;
				MapValueType mapValueType = field.getAnnotation(MapValueType.class);
				if (mapValueType == null) {
					throw new PkiException("deserialize object fail,no mapValueType");
				}
				valueCls = mapValueType.value();
				return parseMapField((JSONObject) source, field, valueCls);
			} else {
				// For an element, fieldType is the element class, so nested objects in lists, sets
				// and maps are decoded as that class and must carry the Serializable annotation.
				return parse(source, fieldType);
			}
		}

		// Reached for any JSON node kind not handled above.
		throw new PkiException("deserialize fail");
	}

	/**
	 * Uses the field's DateFormat pattern when present, otherwise the fixed UTC form read by
	 * UTCTimeDecode.
	 */
	private static Date parseDateField(String source, Field field) throws PkiException {
		DateFormat DateFormat = field.getAnnotation(DateFormat.class);

		if (DateFormat == null) { // 使用默认格式
			return parseDefaultDateField(source);
		} else {
			String formatString = DateFormat.value();
			if (formatString == null || formatString.length() == 0) {
				throw new PkiException("no formatString");
			}
			SimpleDateFormat sdf = new SimpleDateFormat(formatString);
			// This parse overload returns null instead of throwing on a mismatch, and the index
			// check then rejects input with characters left over after a complete match.
			ParsePosition p = new ParsePosition(0);
			Date result = sdf.parse(source, p);
			if (result == null) {
				throw new PkiException("bad date format string:" + source);
			} else if (p.getIndex() != source.length()) {
				throw new PkiException("date string:" + source + " too must data");
			}
			return result;
		}

	}

	private static Date parseDefaultDateField(String source) throws PkiException {
		try {
			// ASCII digits and 'Z' encode to one byte each, so the byte length equals the
			// character count for well-formed input.
			return UTCTimeDecode(source.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("utf8 encode fail");
		}
	}

	/**
	 * Reads len ASCII digits starting at start as a decimal number, without validating them, so
	 * callers must check the digits first. Example: bytes "0042" give 4, then 42.
	 */
	private static int GetInteger(byte[] in, int start, int len) {
		int result = 0;
		for (int i = 0; i < len; i++) {
			result *= 10;
			result += (in[i + start] - '0');
		}
		return result;
	}

	/**
	 * Accepts exactly 15 bytes: 14 digits laid out as year (4), month, day, hour, minute and
	 * second (2 each), followed by 'Z'.
	 */
	private static Date UTCTimeDecode(byte[] input) throws PkiException {
		int len = input.length;
		if (len != 15) {
			throw new PkiException("bad date length");
		}

		for (int i = 0; i < 14; i++) {
			if (input[i] > '9' || input[i] < '0') {
				throw new PkiException("bad date format");
			}
		}

		// check terminater
		if (input[len - 1] != 'Z') {
			throw new PkiException("bad date format");
		}

		int year = GetInteger(input, 0, 4);
		int month = GetInteger(input, 4, 2);
		int day = GetInteger(input, 6, 2);
		int hour = GetInteger(input, 8, 2);
		int minute = GetInteger(input, 10, 2);
		int second = GetInteger(input, 12, 2);

		// Calendar is lenient by default, so out-of-range fields such as month 13 roll over into
		// the next unit instead of failing.
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.set(year, month - 1, day, hour, minute, second);
		// getInstance starts from the current time, so the milliseconds must be cleared or they
		// would carry into the decoded value.
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	private static Object parseArrayField(JSONArray source, Field field, Class elemCls)
			throws PkiException {
		// Hex and Base64 on a byte[] field expect the bytes as a JSON string; receiving a JSON
		// array for such a field is rejected here.
		if (elemCls == null || "byte".equals(elemCls.getName())) {
			Hex Hex = field.getAnnotation(Hex.class);
			if (Hex != null) {
				throw new PkiException("Hex Annotation must be String not Array");
			}

			Base64 Base64 = field.getAnnotation(Base64.class);
			if (Base64 != null) {
				throw new PkiException("Base64 Annotation must be String not Array");
			}
		}

		int size = source.size();
		// With a primitive element class, Array.newInstance builds a primitive array and Array.set
		// unwraps each boxed result.
		Object dest = Array.newInstance(elemCls, size);
		for (int i = 0; i < size; i++) {
			JSON value = source.get(i);
			Object fieldResult = parseField(value, field, elemCls);
			Array.set(dest, i, fieldResult);
		}
		return dest;
	}

	/**
	 * Keys are copied from the JSON names, and each value is decoded with the annotated value
	 * class; the result is a HashMap whether the field is declared as Map or as HashMap.
	 */
	private static HashMap parseMapField(JSONObject source, Field field, Class valueCls)
			throws PkiException {
		Set<String> nameSet = source.nameSet();
		HashMap dest = new HashMap();
		for (String name : nameSet) {
			JSON value = source.getValue(name);
			Object fieldResult = parseField(value, field, valueCls);
			dest.put(name, fieldResult);
		}
		return dest;
	}

	/**
	 * Preserves JSON order; null elements are kept unless Required bit 2 forbids them.
	 */
	private static ArrayList parseListField(JSONArray source, Field field, Class elemCls)
			throws PkiException {
		ArrayList dest = new ArrayList();

		int size = source.size();
		for (int i = 0; i < size; i++) {
			JSON value = source.get(i);
			Object fieldResult = parseField(value, field, elemCls);
			dest.add(fieldResult);
		}
		return dest;
	}

	/**
	 * Elements equal after decoding collapse into one entry, so the set can be smaller than the
	 * JSON array.
	 */
	private static HashSet parseSetField(JSONArray source, Field field, Class elemCls)
			throws PkiException {
		HashSet dest = new HashSet();

		int size = source.size();
		for (int i = 0; i < size; i++) {
			JSON value = source.get(i);
			Object fieldResult = parseField(value, field, elemCls);
			dest.add(fieldResult);
		}
		return dest;
	}

	/**
	 * Hex is checked first, so a field carrying both annotations is decoded as hex; with neither
	 * annotation the string cannot be decoded.
	 */
	private static byte[] String2ByteArray(String source, Field field) throws PkiException {
		Hex Hex = field.getAnnotation(Hex.class);
		if (Hex != null) {
			return net.belrerix.pki.encoding.Hex.decode(source);
		}

		Base64 Base64 = field.getAnnotation(Base64.class);
		if (Base64 != null) {
			return net.belrerix.pki.encoding.Base64.decode(Base64.includeCrlf(), source);
		}

		throw new PkiException("no Annotation,can not decode string");
	}

	/**
	 * Loads the named class on each call; it must implement ISerialize and offer a no-argument
	 * constructor, and a fresh instance decodes this one value into destCls.
	 */
	private static Object parseCustomField(JSON source, String className, Class destCls)
			throws PkiException {
		if (className == null || className.length() == 0) {
			throw new PkiException("no CustomizedSerialize class name");
		}

		Class c = null;
		try {
			c = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new PkiException("no such class:" + className, e);
		}

		if (!ISerialize.class.isAssignableFrom(c)) {
			throw new PkiException((new StringBuilder(className)).append(" not implement ISerialize")
					.toString());
		}
		ISerialize isObj = null;
		try {
			isObj = (ISerialize) c.newInstance();

		} catch (Exception e) {
			throw new PkiException("new Object fail", e);
		}
		return isObj.parse(source, destCls);
	}

	// 将对象按注解描述编码成json
	public static JSON encode(Object object) throws PkiException {
		if (object == null) {
			throw new PkiException("object is null");
		}

		Class clazz = object.getClass();

		Serializable Serializable = (Serializable) clazz.getAnnotation(Serializable.class);
		if (Serializable == null) {
			throw new PkiException("no Serializable Annotation");
		}

		Field[] fields = clazz.getDeclaredFields();
		JSONObject json = new JSONObject();

		for (Field field : fields) {
			if (isSerializable(field)) {
				String name = getEncodeName(field);
				JSON value = encodeField(object, field);
				// A null result (a null field without EncodeNull) leaves the name out of the
				// output entirely.
				if (value != null) {
					json.add(name, value);
				}
			}
		}

		return json;
	}

	/**
	 * Both parse and encode take names from here, so a Name annotation renames the JSON key in
	 * both directions.
	 */
	private static String getEncodeName(Field field) {
		Name Name = field.getAnnotation(Name.class);
		if (Name == null) {
			return field.getName();
		} else {
			return Name.value();
		}
	}

	/**
	 * Resolves and instantiates the serializer the same way as parseCustomField, then passes it
	 * the raw field value, which may be null, and returns its result unchanged.
	 */
	private static JSON encodeCustomField(Object object, Field field, String className)
			throws PkiException {
		if (className == null || className.length() == 0) {
			throw new PkiException("no CustomizedSerialize class name");
		}
		Class c = null;
		try {
			c = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new PkiException("no such class:" + className, e);
		}
		if (!ISerialize.class.isAssignableFrom(c)) {
			throw new PkiException((new StringBuilder(className)).append(" not implement ISerialize")
					.toString());
		}
		ISerialize isObj = null;
		Object source = null;
		try {
			isObj = (ISerialize) c.newInstance();
		} catch (Exception e) {
			throw new PkiException("new Object fail", e);
		}

		try {
			field.setAccessible(true);
			source = field.get(object);
		} catch (Exception e) {
			throw new PkiException("get value fail", e);
		}

		return isObj.encode(source);
	}

	/**
	 * Encodes one field by its declared type: a custom serializer first, then primitives through
	 * typed getters, then null handling, then boxed, date, string, array, collection and nested
	 * types.
	 */
	private static JSON encodeField(Object object, Field field) throws PkiException {
		Class cls = field.getType();

		CustomizedSerialize CustomizedSerialize = field.getAnnotation(CustomizedSerialize.class);
		if (CustomizedSerialize != null) {
			String className = CustomizedSerialize.value();
			return encodeCustomField(object, field, className);
		}

		try {
			field.setAccessible(true);
			// Primitive fields cannot be null, so Required and EncodeNull do not affect them.
			if (cls.isPrimitive()) {
				if (cls.equals(int.class)) {
					int v = field.getInt(object);
					return new JSONNumber(v);
				} else if (cls.equals(long.class)) {
					long v = field.getLong(object);
					return new JSONNumber(v);
				} else if (cls.equals(double.class)) {
					double v = field.getDouble(object);
					// Whole values go through long, so 3.0 is written as 3; others use
					// BigDecimal.valueOf(double), which follows Double.toString, so 2.5 stays 2.5.
					// NaN and infinities take the else branch, where BigDecimal.valueOf throws
					// NumberFormatException.
					if (((long) v) == v) {
						return new JSONNumber(BigDecimal.valueOf((long) v));
					} else {
						return new JSONNumber(BigDecimal.valueOf(v));
					}
				} else if (cls.equals(boolean.class)) {
					boolean v = field.getBoolean(object);
					if (v) {
						return JSONBoolean.True;
					} else {
						return JSONBoolean.False;
					}
				} else if (cls.equals(byte.class)) {
					byte v = field.getByte(object);
					// With Unsigned, a negative byte is shifted into 0..255: -56 becomes 200;
					// without it, -56 is written as -56.
					int unsignedValue = v;
					Unsigned Unsigned = field.getAnnotation(Unsigned.class);
					if (Unsigned != null) {
						if (v < 0) {
							unsignedValue = v + 256;
						}
					}
					return new JSONNumber(BigDecimal.valueOf(unsignedValue));
				} else {
					// Other primitives, such as float, short and char, cannot be encoded.
					throw new PkiException("unsupoort serialization type:" + cls.getName());
				}
			}

			Object value = null;
			value = field.get(object);

			// For a null value, Required bit 1 fails the encode; otherwise EncodeNull writes an
			// explicit JSON null, and without it null is returned so encode omits the key.
			if (value == null) {
				Required Required = field.getAnnotation(Required.class);
				if (Required != null) { // 检查非空字段
					int flag = Required.value();
					if ((flag & 1) != 0) {// 字段非空
						throw new PkiException("field " + field.getName() + " must not be null");
					}
				}

				EncodeNull EncodeNull = field.getAnnotation(EncodeNull.class);
				if (EncodeNull != null) {
					return JSONNull.Null;
				}
				return null;
			}

			// Boxed types follow the same rules as their primitive counterparts above.
			if (cls.equals(Integer.class)) {
				return new JSONNumber(((Integer) value).intValue());
			} else if (cls.equals(Long.class)) {
				return new JSONNumber(((Long) value).longValue());
			} else if (cls.equals(Double.class)) {
				double d = ((Double) value).doubleValue();
				if (((long) d) == d) {
					return new JSONNumber(BigDecimal.valueOf((long) d));
				} else {
					return new JSONNumber(BigDecimal.valueOf(d));
				}
			} else if (cls.equals(Boolean.class)) {
				boolean b = ((Boolean) value).booleanValue();
				if (b) {
					return JSONBoolean.True;
				} else {
					return JSONBoolean.False;
				}
			} else if (cls.equals(Byte.class)) {
				int unsignedValue = ((Byte) value).byteValue();
				Unsigned Unsigned = field.getAnnotation(Unsigned.class);
				if (Unsigned != null) {
					if (unsignedValue < 0) {
						unsignedValue = unsignedValue + 256;
					}
				}
				return new JSONNumber(BigDecimal.valueOf(unsignedValue));
			} else if (cls.equals(Date.class)) {
				return new JSONString(encodeDate((Date) value, field));
			} else if (cls.equals(String.class)) {
				return new JSONString((String) value);
			} else if (cls.isArray()) {
				Class elemCls = cls.getComponentType();

				// A byte[] with Hex or Base64 becomes one JSON string, matching String2ByteArray
				// on the parse side; without either it falls through to a JSON array of numbers.
				if (elemCls.getName().equals("byte")) {
					Hex Hex = field.getAnnotation(Hex.class);
					if (Hex != null) {
						return new JSONString(net.belrerix.pki.encoding.Hex.encode(Hex.value(),
								(byte[]) value));
					}

					Base64 Base64 = field.getAnnotation(Base64.class);
					if (Base64 != null) {
						String base64Str
								= null;
						byte[] in = (byte[]) value;
						boolean crlf = Base64.includeCrlf();
						// Both calls pass width 64 and a CRLF separator; only the leading flag
						// differs, taken from includeCrlf.
						if (crlf) {
							base64Str = net.belrerix.pki.encoding.Base64.encode(true, 64, "\r\n",
									in, 0, in.length);
						} else {
							base64Str = net.belrerix.pki.encoding.Base64.encode(false, 64, "\r\n",
									in, 0, in.length);
						}

						return new JSONString(base64Str);
					}
				}

				// Covers every other array, including Byte[] and byte[] without Hex or Base64,
				// element by element with the component type.
				return encodeArrayField(value, field, elemCls);
			} else if (cls.equals(List.class) || cls.equals(ArrayList.class)) {
				Class elemCls = null;
				ListValueType ListValueType = field.getAnnotation(ListValueType.class);
				if (ListValueType != null) {
					elemCls = ListValueType.value();
				} else {
					ElementType ElementType = field.getAnnotation(ElementType.class);
					if (ElementType == null) {
						throw new PkiException("serialize array fail,no ElementType or ListValueType");
					}
					String ClassName = ElementType.value();
					try {
						elemCls = Class.forName(ClassName);
					} catch (ClassNotFoundException e) {
						throw new PkiException("serialize array fail,bad ElementType class name:"
								+ ClassName);
					}
				}
				// Elements are encoded according to the annotated class, not their runtime class,
				// so the casts in encodeElementField throw ClassCastException if the two disagree.
				return encodeListField((List) value, field, elemCls);
			} else if (cls.equals(Map.class) || cls.equals(HashMap.class)) {
				Class elemCls = null;
				MapValueType MapValueType = field.getAnnotation(MapValueType.class);
				if (MapValueType == null) {
					throw new PkiException("serialize object fail,no MapValueType");
				}
				elemCls = MapValueType.value();
				return encodeMapField((Map) value, field, elemCls);
			} else if (cls.equals(Set.class) || cls.equals(HashSet.class)) {
				Class elemCls = null;
				SetValueType ElementType = field.getAnnotation(SetValueType.class);
				if (ElementType == null) {
					throw new PkiException("serialize object fail,no SetValueType");
				}
				elemCls = ElementType.value();
				return encodeSetField((Set) value, field, elemCls);
			} else {
				// Any other type is encoded as a nested object and must carry the Serializable
				// annotation.
				return encode(value);
			}
		} catch (IllegalArgumentException e) {
			throw new PkiException("get value fail", e);
		} catch (IllegalAccessException e) {
			throw new PkiException("get value fail", e);
		}
	}

	/**
	 * Every key must be a String, because JSON names are strings; values are encoded with the
	 * annotated value class, and a null result is written as explicit JSON null so the key is
	 * kept.
	 */
	private static JSONObject encodeMapField(Map map, Field field, Class elemCls)
			throws PkiException {
		JSONObject json = new JSONObject();
		Set set = map.keySet();
		Iterator iterator = set.iterator();
		while (iterator.hasNext()) {
			Object keyObj = iterator.next();
			if (!(keyObj instanceof String)) {
				throw new PkiException("the key of map is not string");
			}

			String key = (String) keyObj;
			Object value = map.get(keyObj);

			JSON jsonValue = encodeElementField(value, field, elemCls);
			if (jsonValue == null) {
				json.add(key, JSONNull.Null);
			} else {
				json.add(key, jsonValue);
			}
		}
		return json;
	}

	/**
	 * A DateFormat pattern formats in the JVM default time zone, as parseDateField parses; without
	 * one, the UTC form is used.
	 */
	private static String encodeDate(Date date, Field field) throws PkiException {
		DateFormat DateFormat = field.getAnnotation(DateFormat.class);

		if (DateFormat == null) { // 使用默认格式
			return encodeUTCTime(date);
		} else {
			String formatString = DateFormat.value();
			if (formatString == null || formatString.length() == 0) {
				throw new PkiException("no formatString");
			}
			SimpleDateFormat sdf = new SimpleDateFormat(formatString);
			return sdf.format(date);
		}
	}

	/**
	 * Array.get boxes primitive elements, so for element class int each element arrives as an
	 * Integer and is unboxed again in encodeElementField.
	 */
	private static JSONArray encodeArrayField(Object object, Field field, Class elemCls)
			throws PkiException {
		JSONArray array = new JSONArray();

		int len = Array.getLength(object);

		for (int i = 0; i < len; i++) {
			Object element = Array.get(object, i);
			JSON jsonValue = encodeElementField(element, field, elemCls);
			// A null result is still written as JSON null so positions stay aligned; for elements,
			// EncodeNull therefore makes no visible difference.
			if (jsonValue == null) {
				array.add(JSONNull.Null);
			} else {
				array.add(jsonValue);
			}
		}
		return array;
	}

	private static JSONArray encodeListField(List list, Field field, Class elemCls)
			throws PkiException {
		JSONArray array = new JSONArray();
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			Object element = iterator.next();
			JSON jsonValue = encodeElementField(element, field, elemCls);
			if (jsonValue == null) {
				array.add(JSONNull.Null);
			} else {
				array.add(jsonValue);
			}
		}
		return array;
	}

	/**
	 * Output order follows the set's iteration order, which a HashSet does not define.
	 */
	private static JSONArray encodeSetField(Set set, Field field, Class elemCls)
			throws PkiException {
		JSONArray array = new JSONArray();
		Iterator iterator = set.iterator();
		while (iterator.hasNext()) {
			Object element = iterator.next();
			JSON jsonValue = encodeElementField(element, field, elemCls);
			if (jsonValue == null) {
				array.add(JSONNull.Null);
			} else {
				array.add(jsonValue);
			}
		}
		return array;
	}

	/**
	 * Converts to UTC calendar fields before formatting; the year check keeps the year within the
	 * 4 digits the fixed format provides.
	 */
	private static String encodeUTCTime(Date date) throws PkiException {
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.setTime(date);
		int year = cal.get(Calendar.YEAR);

		if (year < 0) {
			throw new PkiException("year too small");
		} else if (year > 9999) {
			throw new PkiException("year too big");
		}
		// Calendar.MONTH is zero-based, so 1 is added to produce months 1..12.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);

		return getTimeFormat(year, month, day, hour, minute, second);
	}

	/**
	 * Writes 4 year digits, five 2-digit fields and 'Z', which is 15 characters, matching the
	 * length UTCTimeDecode requires. The 64-char buffer is larger than needed, and only the
	 * written prefix is returned.
	 */
	private static String getTimeFormat(int year, int month, int day, int hour, int minute,
			int second) {
		char[] chs = new char[64];
		int index = 0;
		writeInt(chs, index, year, 4);
		index += 4;

		writeInt(chs, index, month, 2);
		index += 2;

		writeInt(chs, index, day, 2);
		index += 2;

		writeInt(chs, index, hour, 2);
		index += 2;

		writeInt(chs, index, minute, 2);
		index += 2;

		writeInt(chs, index, second, 2);

		index += 2;

		chs[index++] = 'Z';
		return new String(chs, 0, index);
	}

	/**
	 * Fills digisNum positions with '0', then right-aligns the decimal digits: value 7 with width
	 * 2 gives "07", and year 42 with width 4 gives "0042".
	 */
	private static void writeInt(char[] chs, int index, int value, int digisNum) {
		char[] chs2 = new Integer(value).toString().toCharArray();
		for (int i = 0; i < digisNum; i++) {
			chs[index + i] = '0';
		}
		int start = index;
		int num = digisNum;
		if (chs2.length < digisNum) {
			start = index + digisNum - chs2.length;
			num = chs2.length;
		}

		for (int i = 0; i < num; i++) {
			chs[start + i] = chs2[i];
		}
	}

	/**
	 * Encodes one element of an array, list or set, or one map value, using the element class cls
	 * in place of the field type; the field still supplies the annotations.
	 */
	private static JSON encodeElementField(Object object, Field field, Class cls)
			throws PkiException {
		try {
			field.setAccessible(true);
			// For a primitive element class, object is the boxed value produced by Array.get,
			// since primitive arrays cannot hold null.
			if (cls.isPrimitive()) {
				if (cls.equals(int.class)) {
					int v = ((Integer) object).intValue();
					return new JSONNumber(v);
				} else if (cls.equals(long.class)) {
					long v = ((Long) object).longValue();
					return new JSONNumber(v);
				} else if (cls.equals(double.class)) {
					double v = ((Double) object).doubleValue();
					if (((long) v) == v) {
						return new JSONNumber(BigDecimal.valueOf((long) v));
					} else {
						return new JSONNumber(BigDecimal.valueOf(v));
					}
				} else if (cls.equals(boolean.class)) {
					boolean v = ((Boolean) object).booleanValue();
					if (v) {
						return JSONBoolean.True;
					} else {
						return JSONBoolean.False;
					}
				} else if (cls.equals(byte.class)) {
					byte v = ((Byte) object).byteValue();
					int unsignedValue = v;
					Unsigned Unsigned = field.getAnnotation(Unsigned.class);
					if (Unsigned != null) {
						if (v < 0) {
							unsignedValue = v + 256;
						}
					}
					return new JSONNumber(BigDecimal.valueOf(unsignedValue));
				} else {
					throw new PkiException("unsupoort serialization type:" + cls.getName());
				}
			}

			Object value = object;

			// A null element fails only under Required bit 2; otherwise EncodeNull or plain null
			// is returned, and all callers turn null into JSON null anyway.
			if (value == null) {
				Required Required = field.getAnnotation(Required.class);
				if (Required != null) { // 检查非空字段
					int flag = Required.value();
					if ((flag & 2) != 0) {// 数组元素非空
						throw new PkiException("field " + field.getName()
								+ " element must not be null");
					}
				}

				EncodeNull EncodeNull = field.getAnnotation(EncodeNull.class);
				if (EncodeNull != null) {
					return JSONNull.Null;
				}

				return null;
			}

			if (cls.equals(Integer.class)) {
				return new JSONNumber(((Integer) value).intValue());
			} else if (cls.equals(Long.class)) {
				return new JSONNumber(((Long) value).longValue());
			} else if (cls.equals(Double.class)) {
				double d = ((Double) value).doubleValue();
				if (((long) d) == d) {
					return new JSONNumber(BigDecimal.valueOf((long) d));
				} else {
					return new JSONNumber(BigDecimal.valueOf(d));
				}
			} else if (cls.equals(Boolean.class)) {
				boolean b = ((Boolean) value).booleanValue();
				if (b) {
					return JSONBoolean.True;
				} else {
					return JSONBoolean.False;
				}
			} else if (cls.equals(Byte.class)) {
				int unsignedValue = ((Byte) value).byteValue();
				Unsigned Unsigned = field.getAnnotation(Unsigned.class);
				if (Unsigned != null) {
					if (unsignedValue < 0) {
						unsignedValue = unsignedValue + 256;
					}
				}
				return new JSONNumber(BigDecimal.valueOf(unsignedValue));
			} else if (cls.equals(Date.class)) {
				return new JSONString(encodeDate((Date) value, field));
			} else if (cls.equals(String.class)) {
				return new JSONString((String) value);
			} else if (cls.isArray()) {
				Class elemCls = cls.getComponentType();

				// Covers byte[] elements, such as in a list whose element class is byte[], encoded
				// as Hex or Base64 strings when the field carries those annotations.
				if (elemCls.getName().equals("byte")) {
					Hex Hex = field.getAnnotation(Hex.class);
					if (Hex != null) {
						return new JSONString(net.belrerix.pki.encoding.Hex.encode(true, (byte[]) value));
					}

					Base64 Base64 = field.getAnnotation(Base64.class);
					if (Base64 != null) {
						String base64Str
								= null;
						byte[] in = (byte[]) value;
						boolean crlf = Base64.includeCrlf();
						if (crlf) {
							base64Str = net.belrerix.pki.encoding.Base64.encode(true, 64, "\r\n",
									in, 0, in.length);
						} else {
							base64Str = net.belrerix.pki.encoding.Base64.encode(false, 64, "\r\n",
									in, 0, in.length);
						}

						return new JSONString(base64Str);
					}
				}

				return encodeArrayField(object, field, elemCls);
			} else if (cls.equals(List.class) || cls.equals(ArrayList.class)) {
				Class elemCls = null;
				ListValueType ListValueType = field.getAnnotation(ListValueType.class);
				if (ListValueType != null) {
					elemCls = ListValueType.value();
				} else {
					ElementType ElementType = field.getAnnotation(ElementType.class);
					if (ElementType == null) {
						throw new PkiException("serialize array fail,no ElementType or ListValueType");
					}
					String ClassName = ElementType.value();
					try {
						elemCls = Class.forName(ClassName);
					} catch (ClassNotFoundException e) {
						throw new PkiException("serialize array fail,bad ElementType class name:"
								+ ClassName);
					}
				}
				return encodeListField((List) value, field, elemCls);
			} else if (cls.equals(Map.class) || cls.equals(HashMap.class)) {
				Class elemCls = null;
				MapValueType MapValueType = field.getAnnotation(MapValueType.class);
				if (MapValueType == null) {
					throw new PkiException("serialize object fail,no MapValueType");
				}
				elemCls = MapValueType.value();
				return encodeMapField((Map) value, field, elemCls);
			} else if (cls.equals(Set.class) || cls.equals(HashSet.class)) {
				Class elemCls = null;
				SetValueType ElementType = field.getAnnotation(SetValueType.class);
				if (ElementType == null) {
					throw new PkiException("serialize object fail,no SetValueType");
				}
				elemCls = ElementType.value();
				return encodeSetField((Set) value, field, elemCls);
			} else {
				// Any other element class is encoded as a nested annotated object through encode.
				return encode(value);
			}
		} catch (IllegalArgumentException e) {
			throw new PkiException("get value fail", e);
		}
	}
}
