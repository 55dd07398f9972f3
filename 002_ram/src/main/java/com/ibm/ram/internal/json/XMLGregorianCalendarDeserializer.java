/*
 * Builds an XMLGregorianCalendar from a JSON object whose keys name fields of the concrete
 * calendar class the DatatypeFactory produces. For each key it looks up a declared field of that
 * name, derives a setter name, and calls the setter with the value read as int, BigInteger or
 * BigDecimal to match the field's type. Keys with no such field or public setter, fields of other
 * types, and values the setter rejects are skipped, so the calendar may come back only partly
 * filled.
 */
package com.ibm.ram.internal.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Custom deserializer for {@link XMLGregorianCalendar} objects.
 */
public class XMLGregorianCalendarDeserializer implements JsonDeserializer<XMLGregorianCalendar> {

	/**
	 * Created lazily under the class lock in getDateTypeFactory, then reused for every call.
	 */
	private static DatatypeFactory DATE_TYPE_FACTORY;

	private static synchronized DatatypeFactory getDateTypeFactory() throws DatatypeConfigurationException {
		if (DATE_TYPE_FACTORY == null) {
			DATE_TYPE_FACTORY = DatatypeFactory.newInstance();
		}
		return DATE_TYPE_FACTORY;
	}

	@Override
	public XMLGregorianCalendar deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// The cast assumes an object; a primitive or array element would throw ClassCastException.
		JsonObject jsonObj = (JsonObject) json;
		XMLGregorianCalendar cal = null;
		try{
			cal = getDateTypeFactory().newXMLGregorianCalendar();
			Set<Map.Entry<String,JsonElement>> entries = jsonObj.entrySet();
			for (Map.Entry<String, JsonElement> entry: entries){
				String fieldName = entry.getKey();
				Field field;
				try {
					// getDeclaredField sees only fields declared on the concrete class itself, not
					// inherited ones.
					field = cal.getClass().getDeclaredField(fieldName);
				} catch (SecurityException e) {
					field = null;
				} catch (NoSuchFieldException e) {
					field = null;
				}
				if (null == field){
					continue;
				}
				// Example: key "year" gives setYear, looked up with the field's type as its
				// parameter.
				String method = "set" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
				try {
					Method m = cal.getClass().getMethod(method, new Class<?>[]{field.getType()});
					m.setAccessible(true);
					if (int.class.equals(field.getType())){
						int intVal = entry.getValue().getAsInt();
						m.invoke(cal, intVal);						
					}
					else if (BigInteger.class.equals(field.getType())){
						BigInteger bigInt = entry.getValue().getAsBigInteger();
						m.invoke(cal, bigInt);						
					}
					else if (BigDecimal.class.equals(field.getType())){
						BigDecimal bigDecimal = entry.getValue().getAsBigDecimal();
						m.invoke(cal, bigDecimal);						
					}
				} catch (SecurityException e) {
					//ignore
				} catch (NoSuchMethodException e) {
					//ignore
				} catch (IllegalArgumentException e) {
					//ignore
				} catch (IllegalAccessException e) {
					//ignore
				} catch (InvocationTargetException e) {
					//ignore
				}
			}
		}
		catch (DatatypeConfigurationException e){
			// If the factory cannot be created, cal stays null and null is returned.
			e.printStackTrace();
		}
		return cal;
	}
}
