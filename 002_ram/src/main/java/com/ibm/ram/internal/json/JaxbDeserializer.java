/*
 * Turns a JSON object into an instance of the requested class by reflection, reading the keys that
 * the fields' JAXB annotations would name in XML. It creates the object with its no-argument
 * constructor, then walks the class and each superclass, and for every non-transient declared
 * field works out the key, looks it up and lets the Gson context convert the value to the field's
 * declared type. Reflection and instantiation failures are rethrown as JsonParseException naming
 * the class and, where known, the field.
 */
package com.ibm.ram.internal.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class JaxbDeserializer implements JsonDeserializer<Object> {

	// reads the prefixed JSON keys of namespaced fields; null reads plain names
	private final NamespacePrefixMapper prefixMapper;

	public JaxbDeserializer(NamespacePrefixMapper prefixMapper) {
		this.prefixMapper = prefixMapper;
	}

	@Override
	public Object deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		Object retVal = null;
		// The type must be a plain Class; a parameterized type such as List<Link<State>> fails
		// this cast with ClassCastException.
		Class<?> clazz = (Class<?>) typeOfT;
		
		if(clazz != null){
		
			Field currentField = null;
			
			try {
				Object obj = clazz.newInstance();
				// The input must be a JSON object; any other element fails this cast.
				JsonObject jsonObj = (JsonObject)json;

				while(clazz != null){
					Field[] fields = clazz.getDeclaredFields();
					for (Field field : fields) {
						currentField = field;
						field.setAccessible(true);
						
						// ignore transient fields
						if(!Modifier.isTransient(field.getModifiers())){
							
							String fieldName = field.getName();
							String annotationName = null;
							String namespace = null;
							
							if(field.isAnnotationPresent(XmlElement.class)){
								XmlElement xmlElement = field.getAnnotation(XmlElement.class);
								annotationName = xmlElement.name();
								namespace = xmlElement.namespace();
							}
							else if(field.isAnnotationPresent(XmlAttribute.class)){
								XmlAttribute xmlAttr = field.getAnnotation(XmlAttribute.class);
								annotationName = xmlAttr.name();
								namespace = xmlAttr.namespace();
							}
							
							JsonElement jsonElement = null;
							// "##default" is the JAXB marker for an unset name, so then, as with
							// no annotation, the Java field name is the key.
							if(annotationName != null && annotationName.length() > 0 && !"##default".equals(annotationName)){
								fieldName = annotationName;
							}
							// Example: if the mapper's preferred prefix for the field's namespace
							// is "dc", a field named title is read from the key "dc:title"; with
							// no prefix or no mapper the plain name is read.
							if(namespace != null && namespace.length() > 0 && prefixMapper != null){
								String prefix = prefixMapper.getPreferredPrefix(namespace, null, false);
								if(prefix != null && prefix.length() > 0){
									StringBuilder builder = new StringBuilder();
									builder.append(prefix);
									builder.append(":");
									builder.append(fieldName);
									fieldName = builder.toString();
								}
							}
							
							jsonElement = jsonObj.get(fieldName);
							
							// The generic type keeps the type arguments, so Gson knows the element
							// type of a field such as List<Link<State>>.
							if(field.getGenericType() != null){
								field.set(obj, context.deserialize(jsonElement, field.getGenericType()));
							}
							else{
								field.set(obj, context.deserialize(jsonElement, field.getType()));
							}
						}
					}
					// Subclass fields are filled before superclass fields; if two levels map to
					// the same key, both read the same JSON value.
					clazz = clazz.getSuperclass();
				}
				
				retVal = obj;
			} catch (IllegalArgumentException e) {
				// Here clazz is the class the walk had reached when the failure happened, which
				// may be a superclass of the requested type.
				handleReflectionDeserializationError(clazz, currentField, e);
			} catch (IllegalAccessException e) {
				handleReflectionDeserializationError(clazz, currentField, e);
			} catch (InstantiationException e) {
				throw new JsonParseException("Error instantiating " + clazz.getName() + " during json deserialization", e);
			}
		}
		else{
			if(typeOfT != null){
				throw new JsonParseException("Unable to deserialize null class for type " + typeOfT.toString());
			}
			else{
				throw new JsonParseException("Unable to deserialize null class for null type");
			}
		}
		
		return retVal;
	}
	
	/**
	 * Always throws; a failure before the first field leaves currentField null, so the message
	 * then says so.
	 */
	private void handleReflectionDeserializationError(Class<?> clazz, Field currentField, Exception e) throws JsonParseException{
		if(currentField != null){
			throw new JsonParseException("Error deserializing " + clazz.getName() + ".  Current field was " + currentField.getName(), e);
		}
		else{
			throw new JsonParseException("Error deserializing " + clazz.getName() + ".  Current field was null", e);
		}
	}

}
