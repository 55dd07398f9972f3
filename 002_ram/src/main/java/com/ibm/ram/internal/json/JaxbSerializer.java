/*
 * Writes objects to JSON by reflection, naming keys the way their JAXB annotations name XML
 * elements and attributes, with an optional namespace prefix. When the runtime class carries
 * XmlAccessorType, it walks that class and each superclass and turns every non-transient declared
 * field into one key: strings, characters, booleans and numbers become JSON primitives, nulls
 * become JSON null, and other values go back to the Gson context. Objects without that annotation
 * are handed whole to the context. Link values in selected fields are cleared on the source
 * objects before those fields are written.
 */
package com.ibm.ram.internal.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ibm.ram.internal.jaxb.Link;
import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class JaxbSerializer implements JsonSerializer<Object> {

	// prefixes the JSON keys of namespaced fields; null writes plain names
	private final NamespacePrefixMapper prefixMapper;

	public JaxbSerializer(NamespacePrefixMapper prefixMapper) {
		this.prefixMapper = prefixMapper;
	}

	@Override
	public JsonElement serialize(Object src, Type typeOfSrc,
			JsonSerializationContext context) {
		
		JsonElement jsonElement = null;
		
		// src must not be null, since its runtime class is read here.
		Class<? extends Object> clazz = src.getClass();
		
		// If the object does not have an XmlAccessorType annotation
		// let our default serializer handle them
		if(clazz.isAnnotationPresent(XmlAccessorType.class)){
			JsonObject jsonObject = new JsonObject();
			
			while(clazz != null){
				Field[] fields = clazz.getDeclaredFields();
				for (Field field : fields) {
					field.setAccessible(true);
					if(!Modifier.isTransient(field.getModifiers())){
						Object fieldValue = null;
						try {
							fieldValue = field.get(src);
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
							String fieldName = null;
							// Same key rule as JaxbDeserializer: an unset name or "##default"
							// falls back to the Java field name, so both sides agree on keys.
							if(annotationName == null || annotationName.length() == 0 || "##default".equals(annotationName)){
								fieldName = field.getName();
							}
							else{
								fieldName = annotationName;
							}
							
							// prepend prefix if required
							if(prefixMapper != null && namespace != null){
								String prefix = prefixMapper.getPreferredPrefix(namespace, null, false);
								if(prefix != null && prefix.length() > 0){
									StringBuilder builder = new StringBuilder();
									builder.append(prefix);
									builder.append(":");
									builder.append(fieldName);
									fieldName = builder.toString();
								}
							}
							
							// Subclass fields are written first, so on a shared key a superclass
							// null leaves the subclass value in place, while a superclass non-null
							// value replaces it.
							if(fieldValue == null){
								// Null fields are written as explicit JSON null instead of being
								// left out, unless another field already wrote that name.
								if(!jsonObject.has(fieldName)){
									jsonObject.add(fieldName, new JsonNull());
								}
							}
							else if(fieldValue instanceof String){
								jsonObject.addProperty(fieldName, (String)fieldValue);
							}
							else if(fieldValue instanceof Character){
								jsonObject.addProperty(fieldName, (Character)fieldValue);
							}
							else if(fieldValue instanceof Boolean){
								jsonObject.addProperty(fieldName, (Boolean)fieldValue);
							}
							else if(fieldValue instanceof Number){
								jsonObject.addProperty(fieldName, (Number)fieldValue);
							}
							else{
								// Sets each Link's value to null before the field is written. This
								// changes the source objects themselves, so the value stays null
								// afterwards, for example on the shared state links of
								// RetireWorkflow.INSTANCE.
								if(field.isAnnotationPresent(JsonTransientLinkValue.class) || isTransientField(clazz.getName(), field.getName())){
									if(fieldValue instanceof Link<?>){
										((Link<?>)fieldValue).setValue(null);
									}
									else if(fieldValue instanceof Collection<?>){
										Collection<?> collection = (Collection<?>)fieldValue;
										for (Object object2 : collection) {
											if(object2 instanceof Link<?>){
												((Link<?>)object2).setValue(null);
											}
										}
									}
								}
								// Collections, links and other nested objects are converted by the
								// context using their runtime type.
								jsonObject.add(fieldName, context.serialize(fieldValue));
							}
						} catch (IllegalArgumentException e) {
							// When reading or writing a field throws one of these, the stack trace
							// goes to standard error and that field is skipped; the remaining
							// fields are still written.
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}
				}
				clazz = clazz.getSuperclass();
			}

			jsonElement = jsonObject;
		}
		else{
			// Serialized under the runtime class rather than the declared type.
			jsonElement = context.serialize(src, src.getClass());
		}
		return jsonElement;
	}
	
	// Fields whose link values are cleared before serialization
	private boolean isTransientField(String className, String fieldName){
		boolean isTransientField = false;
		if(className != null && fieldName != null){
			isTransientField = ("com.ibm.ram.internal.jaxb.State".equals(className) && "actions".equals(fieldName));
		}
		return isTransientField;
	}

}
