/*
 * Converts between org.json arrays or objects and plain Java objects by reflection over a class's
 * own declared fields that are neither static nor final. Each public method first builds a
 * name-to-field map with extraField, then copies values key by key. Toward JSON every mapped field
 * is read. From JSON only primitive, boxed and String fields are filled, passing through
 * toFieldType so the parser's number types fit the field. Inherited fields are not in the map, and
 * conversion errors are swallowed per field or per element rather than thrown.
 */
package com.alrelio.wemission.common;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimpleJsonUtil<E> {
	/**
	 * Private so the class is used only through its static methods.
	 */
	private SimpleJsonUtil() {
	}

	public static <E> String listToJSONArray(List<E> listObject) {
		if (listObject == null)
			return null;
		if (listObject.size() == 0)
			return "[]";
		// The first element's class supplies the fields for every element, so all elements are
		// expected to share that class; a null first element throws NullPointerException here.
		Class<?> c = listObject.get(0).getClass();
		Map<String, Field> fieldInfos = extraField(c);
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject;
		for (E e : listObject) {
			jsonObject = new JSONObject();
			Set<String> fieldsName = fieldInfos.keySet();
			for (String fieldName : fieldsName)
				try {
					// Every mapped field is written, including nested objects and collections; a
					// failed read skips just that key.
					jsonObject.put(fieldName, fieldInfos.get(fieldName).get(e));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			jsonArray.put(jsonObject);
		}
		return jsonArray.toString();
	}

	
	public static <E> List<E> jsonArrayToList(JSONArray jsonArray, Class<E> c) {
		if (c == null || jsonArray == null)
			return null;
		Map<String, Field> fieldInfos = extraField(c);
		List<E> list = new ArrayList<E>();
		JSONObject jsonObject;
		E e;
		Field field;
		Set<String> fieldsName = fieldInfos.keySet();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				jsonObject = jsonArray.getJSONObject(i);
				// Needs an accessible no-argument constructor; if it fails, or getJSONObject
				// fails, the outer catch drops the whole element and the list ends up shorter than
				// the array.
				e = c.newInstance();
				for (String fieldName : fieldsName) {
					field = fieldInfos.get(fieldName);
					try {
						// A missing key gives null from opt: setting that on a primitive field
						// throws and the field keeps its default, while a String or boxed field
						// becomes null.
						if (isBasicType(field.getType()))
							field.set(e, toFieldType(jsonObject.opt(fieldName), field.getType()));
					} catch (Exception ex) {
						continue;
					}
				}
				list.add(e);
			} catch (Exception ex) {
			}
		}
		return list;
	}

	public static <E> E jsonObjectToObject(JSONObject jsonObject, Class<E> c) {
		if (jsonObject == null || c == null)
			return null;
		Map<String, Field> fieldInfos = extraField(c);
		Field field;
		E e = null;
		Set<String> fieldsName = fieldInfos.keySet();
		try {
			// If instantiation fails, e stays null and null is returned.
			e = c.newInstance();
			Object obj;
			for (String fieldName : fieldsName) {
				field = fieldInfos.get(fieldName);
				try {
					if (isBasicType(field.getType())) {
						obj = jsonObject.opt(fieldName);
						// A missing key is skipped here, so the field keeps whatever value the
						// constructor gave it.
						if (obj != null)
							field.set(e, toFieldType(obj, field.getType()));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return e;
	}

	private static Map<String, Field> extraField(Class<?> c) {
		Map<String, Field> map = new HashMap<String, Field>();
		Field[] fields = c.getDeclaredFields();
		int modifiers;
		for (Field field : fields) {
			modifiers = field.getModifiers();
			// Constants and static state are excluded, so only per-instance data is mapped.
			if (Modifier.isFinal(modifiers) || Modifier.isStatic(modifiers))
				continue;
			// Lets private fields be read and written through the map.
			field.setAccessible(true);
			map.put(field.getName(), field);
		}
		return map;
	}

	/**
	 * The parser gives Integer, Long, Double or String; a number is narrowed or boxed to the
	 * field's own type, and a one-letter string fills a char.
	 */
	private static Object toFieldType(Object value, Class<?> type) {
		// Example: JSON 3 for a long field becomes 3L, and 2.7 for an int field becomes 2 because
		// intValue truncates.
		if (value instanceof Number) {
			Number number = (Number) value;
			if (type.equals(float.class) || type.equals(Float.class))
				return number.floatValue();
			if (type.equals(double.class) || type.equals(Double.class))
				return number.doubleValue();
			if (type.equals(long.class) || type.equals(Long.class))
				return number.longValue();
			if (type.equals(int.class) || type.equals(Integer.class))
				return number.intValue();
			if (type.equals(short.class) || type.equals(Short.class))
				return number.shortValue();
			if (type.equals(byte.class) || type.equals(Byte.class))
				return number.byteValue();
		} else if (value instanceof String && ((String) value).length() == 1
				&& (type.equals(char.class) || type.equals(Character.class))) {
			return ((String) value).charAt(0);
		}
		// Booleans, strings and numbers whose target is not numeric pass through unchanged, so a
		// type mismatch surfaces in Field.set.
		return value;
	}

	/**
	 * Gate for the from-JSON direction: nested objects, arrays and collections are never filled.
	 */
	private static boolean isBasicType(Class<?> type) {
		return type.equals(int.class) 
				|| type.equals(long.class) 
				|| type.equals(float.class) 
				|| type.equals(double.class) 
				|| type.equals(boolean.class) 
				|| type.equals(byte.class) 
				|| type.equals(char.class) 
				|| type.equals(short.class) 
				|| type.equals(String.class) 
				|| type.equals(Integer.class) 
				|| type.equals(Long.class) 
				|| type.equals(Float.class) 
				|| type.equals(Double.class) 
				|| type.equals(Boolean.class) 
				|| type.equals(Byte.class) 
				|| type.equals(Character.class)
				|| type.equals(Short.class);
	}

}
