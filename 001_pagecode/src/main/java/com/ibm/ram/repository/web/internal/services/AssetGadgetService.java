/*
 * Serves gadget lists kept on an asset, stored as JSON in the self-defined custom attribute named
 * by GADGET_ATTR_NAME. Each request finds the asset by guid and version and reads the attribute
 * into Gadget objects with Gson. The changing calls then edit the list, write it back as JSON and
 * save the asset. A gadget is addressed by its index in the list together with its url, and
 * index-based calls act only when the url at that index matches. Every write goes through
 * saveAsset, which turns the update's outcome into a Response.
 */
package com.ibm.ram.repository.web.internal.services;

import com.google.gson.reflect.TypeToken;
import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.internal.common.util.SessionHandler;
import com.ibm.ram.internal.json.JsonUtil;
import com.ibm.ram.opensocial.container.internal.UserPref;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.security.IUser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

@InternalService
public class AssetGadgetService {

	/**
	 * Result of a changing call: "Success" with 200, or the exception's message with 500.
	 */
	public static class Response {
		String message;
		int statusCode;
		
		Response(){}
		
		Response(String message, int statusCode){
			this.message = message;
			this.statusCode = statusCode;
		}
	}
	
	/**
	 * One entry of the stored JSON list; index is its place in the list, url the gadget it shows
	 * and settings the string getSettings hands back.
	 */
	public static class Gadget {
		int index;
		String url;
		String settings;
		
		Gadget(){
			
		}
		
		Gadget(String url){
			this.url = url;
		}
	}
	
	private static Logger logger = Logger.getLogger(AssetGadgetService.class);
	/**
	 * Full generic type so Gson builds Gadget objects rather than a raw list.
	 */
	private static Type GADGET_LIST_TYPE = new TypeToken<List<Gadget>>(){}.getType();
	public static String GADGET_ATTR_NAME = "com.ibm.ram.gadgets"; //$NON-NLS-1$
	
	/**
	 * Loads the gadget definition at the url parameter for the session locale and returns its user
	 * preferences as JSON, or null when loading throws IOException.
	 */
	@InternalServiceGet
	public String getUserPreferences(IUser user, Map parameters){
		String preferences = null;
		try
		{
			Locale locale = SessionHandler.getSessionHandler().getLocale();
			com.ibm.ram.opensocial.container.internal.Gadget gadget = com.ibm.ram.opensocial.container.internal.Gadget.at((String)parameters.get("url"), locale);
			List<UserPref> prefs = gadget.getUserPrefs(); 
			preferences = JsonUtil.getGson().toJson(prefs);
		}
		catch (IOException e)
		{
			logger.error(e.getLocalizedMessage(), e);
		}
		return preferences;
	}
	
	@InternalServiceGet
	public String getSettings(IUser user, Map parameters){
		String guid = (String)parameters.get("guid");
		try {
			// UTF-8 is a standard charset, so this catch is not reached in practice.
			guid = URLDecoder.decode(guid, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		String version = (String)parameters.get("v");
		try {
			version = URLDecoder.decode(version, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		String url = (String)parameters.get("url");
		String indexStr = (String)parameters.get("index");
		// Stays -1 when the index is missing or not a number; parseInt throws
		// NumberFormatException for both, which is logged.
		int index = -1;
		try
		{
			index = Integer.parseInt(indexStr);
		}
		catch (NumberFormatException e)
		{
			logger.error(e.getLocalizedMessage(), e);
		}
		
		IAsset asset = null;
		try
		{
			asset = AssetManager.getInstance().getAsset(user, guid, version, false);
		}
		catch (IRepositoryAccess.AssetNotFoundException e){
			logger.error(e.getLocalizedMessage(), e);
		}
		
		// A missing asset is logged above and leaves asset null, so the call falls through to the
		// default.
		if (asset != null){
			ManifestBuilder builder = asset.getManifestBuilder(0);
			// The custom attributes are initialized on the builder before the gadget attribute is
			// looked up.
			builder.initializeCustomAttributes(true, Collections.EMPTY_LIST, false);
			ManifestAccessor.CustomAttribute gadgetAttr = builder.getSelfDefinedCustomAttribute(GADGET_ATTR_NAME);
			if (gadgetAttr != null){
				List<Gadget> gadgets = JsonUtil.getGson().
					fromJson(gadgetAttr.getUnrestrictedAttributeValue(), GADGET_LIST_TYPE);
				// With two gadgets, index 2 or a url differing from the stored one gives "{}".
				if (index > -1 && gadgets.size() > index){
					Gadget gadget = gadgets.get(index);
					if (gadget.url.equals(url)){
						if (gadget.settings != null)
							return gadget.settings;
					}
				}
			}
		}
		// Empty JSON object when the asset, attribute, gadget or its settings is missing.
		return "{}";
	}
	
	/**
	 * Replaces the settings of the gadget at index when its url matches and saves the asset; the
	 * response stays null when nothing was changed.
	 */
	@InternalServiceGet
	public Response saveSettings(IUser user, Map parameters){
		
		Response response = null;
		String guid = (String)parameters.get("guid");
		try {
			guid = URLDecoder.decode(guid, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		String version = (String)parameters.get("v");
		try {
		version = URLDecoder.decode(version, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		String url = (String)parameters.get("url");
		String settings = (String)parameters.get("settings");
		String indexStr = (String)parameters.get("index");
		int index = -1;
		try
		{
			index = Integer.parseInt(indexStr);
		}
		catch (NumberFormatException e)
		{
			logger.error(e.getLocalizedMessage(), e);
		}
		
		IAsset asset = null;
		try
		{
			asset = AssetManager.getInstance().getAsset(user, guid, version, false);
		}
		catch (IRepositoryAccess.AssetNotFoundException e){
			logger.error(e.getLocalizedMessage(), e);
		}
		
		if (asset != null){
			ManifestBuilder builder = asset.getManifestBuilder(0);
			builder.initializeCustomAttributes(true, Collections.EMPTY_LIST, false);
			ManifestAccessor.CustomAttribute gadgetAttr = builder.getSelfDefinedCustomAttribute(GADGET_ATTR_NAME);
			if (gadgetAttr != null){
				List<Gadget> gadgets = JsonUtil.getGson().
					fromJson(gadgetAttr.getUnrestrictedAttributeValue(), GADGET_LIST_TYPE);
				if (index > -1){
					Gadget gadget = gadgets.get(index);
					if (gadget.url.equals(url)){
						gadget.settings = settings;
						// The whole list is serialized again and replaces the attribute's value
						// before the save.
						builder.addSelfDefinedCustomAttribute(GADGET_ATTR_NAME, JsonUtil.getGson().toJson(gadgets, GADGET_LIST_TYPE));
						response = saveAsset(user, asset, builder);
					}
				}
			}
		}
		
		return response;
	}
	
	/**
	 * Runs the asset update and reports 200 on success; each listed exception is logged and
	 * reported as 500 with its message.
	 */
	private Response saveAsset(IUser user, IAsset asset, ManifestBuilder builder) {
		Response response = null;
		try {
			AssetManager.getInstance().updateAsset(user, asset, builder, false, null, 274, null, null);  
			response = new Response("Success", 200);
		} catch (IRepositoryAccess.RepositoryException e) {
			logger.error(e.getLocalizedMessage(), e);
			response = new Response(e.getLocalizedMessage(), 500); 
		} catch (IOException e) {
			logger.error(e.getLocalizedMessage(), e);
			response = new Response(e.getLocalizedMessage(), 500); 
		} catch (IRepositoryAccess.AssetNotFoundException e) {
			logger.error(e.getLocalizedMessage(), e);
			response = new Response(e.getLocalizedMessage(), 500); 
		} catch (IRepositoryAccess.AssetAlreadyExistsException e) {
			logger.error(e.getLocalizedMessage(), e);
			response = new Response(e.getLocalizedMessage(), 500);
		} catch (IRepositoryAccess.CollisionDetectedException e) {
			logger.error(e.getLocalizedMessage(), e);
			response = new Response(e.getLocalizedMessage(), 500); 
		} catch (AssetManager.ValidationException e) {
			logger.error(e.getLocalizedMessage(), e);
			response = new Response(e.getLocalizedMessage(), 500); 
		} catch (IRepositoryAccess.AssetLockedException e) {
			logger.error(e.getLocalizedMessage(), e);
			response = new Response(e.getLocalizedMessage(), 500); 
		}
		return response;
	}

	@InternalServiceGet
	public List<Gadget> getGadgets(IUser user, Map parameters){
	
		// The guid and version come URL-encoded, as for the other methods: decoded here too, or
		// the asset is not found and no gadget is listed.
		String guid = decode((String)parameters.get("guid"));
		String version = decode((String)parameters.get("v"));
		// Yields the stored list, an empty one when the attribute is absent, or null when the
		// asset is not found.
		return getGadgets(user, guid, version);
	}
	
	
	/**
	 * Appends a gadget for the url, with no settings, and saves; without the attribute a new list
	 * is started.
	 */
	@InternalServiceGet
	public Response addGadget(IUser user, Map parameters){
		Response response = null;
		
		// Decoded as in the other methods, or the asset is not found and no gadget is added.
		String guid = decode((String)parameters.get("guid"));
		String version = decode((String)parameters.get("v"));
		String url = (String)parameters.get("url");
		
		IAsset asset = null;
		try
		{
			asset = AssetManager.getInstance().getAsset(user, guid, version, false);
		}
		catch (IRepositoryAccess.AssetNotFoundException e){
			logger.error(e.getLocalizedMessage(), e);
		}
		
		if (asset != null){
			ManifestBuilder builder = asset.getManifestBuilder(0);
			builder.initializeCustomAttributes(true, Collections.EMPTY_LIST, false);
			ManifestAccessor.CustomAttribute gadgetAttr = builder.getSelfDefinedCustomAttribute(GADGET_ATTR_NAME);
			List<Gadget> gadgets;
			if (gadgetAttr != null){
				gadgets = JsonUtil.getGson().fromJson(gadgetAttr.getUnrestrictedAttributeValue(), GADGET_LIST_TYPE);
			} else {
				gadgets = new ArrayList<Gadget>();
			}
			Gadget gadget = new Gadget(url);
			// The new gadget's index is the list size before it is added: with two stored gadgets
			// it gets 2, with none it gets 0.
			gadget.index = gadgets.size();
			gadgets.add(gadget);
			builder.addSelfDefinedCustomAttribute(GADGET_ATTR_NAME, JsonUtil.getGson().toJson(gadgets, GADGET_LIST_TYPE));
			response = saveAsset(user, asset, builder);
		}
		
		return response;
	}
	
	/**
	 * Removes by url, either every match or the one at the given index, renumbers what is left and
	 * saves; the response is null when the asset or the attribute is missing.
	 */
	@InternalServiceGet
	public Response removeGadget(IUser user, Map parameters){

		Response response = null;
		String guid = (String)parameters.get("guid");
		try {
			guid = URLDecoder.decode(guid, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		String version = (String)parameters.get("v");
		try {
			version = URLDecoder.decode(version, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		String url = (String)parameters.get("url");
		String indexStr = (String)parameters.get("index");
		int index = -1;
		try
		{
			index = Integer.parseInt(indexStr);
		}
		catch (NumberFormatException e){
			logger.error(e.getLocalizedMessage(), e);
		}
		
		IAsset asset = null;
		try{
			asset = AssetManager.getInstance().getAsset(user, guid, version, false);
		}
		catch (IRepositoryAccess.AssetNotFoundException e){
			logger.error(e.getLocalizedMessage(), e);
		}
		
		if (asset != null){
			ManifestBuilder builder = asset.getManifestBuilder(0);
			builder.initializeCustomAttributes(true, Collections.EMPTY_LIST, false);
			ManifestAccessor.CustomAttribute gadgetAttr = builder.getSelfDefinedCustomAttribute(GADGET_ATTR_NAME);
			if (gadgetAttr != null){
				List<Gadget> gadgets = JsonUtil.getGson().
					fromJson(gadgetAttr.getUnrestrictedAttributeValue(), GADGET_LIST_TYPE);
				// Example: urls [a, b, a] and url a with no index leave [b].
				if (index <= -1){
					// no index given, so remove all instances of the url
					Iterator<Gadget> iter = gadgets.iterator();
					while (iter.hasNext()){
						Gadget gadget = iter.next();
						if (gadget.url.equals(url)){
							iter.remove();
						}
					}
				} else {
					// index given, so remove only the specific item if the url matches
					Gadget gadget = gadgets.get(index);
					if (gadget.url.equals(url)){
						// Removing index 0 from [a, b, c] shifts b and c to places 0 and 1, which
						// the loop below writes into their index fields.
						gadgets.remove(index);
					}
				}
				// the gadgets left are numbered by their places again, as saveSettings finds them
				for (int i = 0; i < gadgets.size(); i++) {
					gadgets.get(i).index = i;
				}
				builder.addSelfDefinedCustomAttribute(GADGET_ATTR_NAME, JsonUtil.getGson().toJson(gadgets, GADGET_LIST_TYPE));
				response = saveAsset(user, asset, builder);
			}
		}
		
		return response;
	}
	
	/**
	 * @return the URL-decoded parameter, or the parameter as it is if it cannot be decoded
	 */
	private static String decode(String parameter) {
		try {
			return URLDecoder.decode(parameter, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return parameter;
		}
	}
	
	/**
	 * Reads through the manifest accessor rather than a builder, as nothing is written here; a
	 * missing asset is logged at debug level and gives null.
	 */
	private List<Gadget> getGadgets(IUser user, String guid, String version) {
		List<Gadget> gadgets;
		try{			
			IAsset asset = AssetManager.getInstance().getAsset(user, guid, version, false);
			ManifestAccessor accessor = asset.getManifestAccessor();
			accessor.initializeCustomAttributes(true, Collections.EMPTY_LIST);
			ManifestAccessor.CustomAttribute gadgetAttr = accessor.getSelfDefinedCustomAttribute(GADGET_ATTR_NAME);
			if (gadgetAttr != null){
				gadgets = JsonUtil.getGson().fromJson(gadgetAttr.getUnrestrictedAttributeValue(), GADGET_LIST_TYPE);
			} else {
				gadgets = new ArrayList<Gadget>();
			}
			return gadgets;
		}
		catch (IRepositoryAccess.AssetNotFoundException e){
			logger.debug(e.getLocalizedMessage(), e);
		}
		return null;
	}
}
