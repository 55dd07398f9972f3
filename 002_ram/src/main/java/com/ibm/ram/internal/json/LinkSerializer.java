/*
 * Turns a Link into a JSON object: image, href and rel go in as plain properties, while title and
 * value pass through the Gson context so any adapter registered for their types is used.
 */
package com.ibm.ram.internal.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ibm.ram.internal.jaxb.Link;

import java.lang.reflect.Type;

/**
 * A custom serializer for Link objects
 */
public class LinkSerializer implements JsonSerializer<Link>{


	public JsonElement serialize(Link src, Type typeOfSrc, JsonSerializationContext context){

		JsonElement jsonElement = null;

		// A null Link leaves the result null.
		if (src != null){
			JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty("image", src.getImage());
			jsonObject.addProperty("href", src.getHref());
			jsonObject.addProperty("rel", src.getRel());
			jsonObject.add("title", context.serialize(src.getTitle()));
			jsonObject.add("value", context.serialize(src.getValue()));
			jsonElement = jsonObject;
		}
		
		return jsonElement;
	}


}
