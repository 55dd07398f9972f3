/*
 * Models a named, described event tied to an asset and a user, whose type is kept inside an
 * EventConfiguration rather than in a field of its own. The static helpers read and edit that
 * configuration's key/value details. setConfigDetailValue wraps one value and hands off to
 * setConfigDetailValues, which adds, replaces or removes the detail.
 */
package com.ibm.ram.internal.common.data;

import com.ibm.ram.internal.jaxb.Asset;
import com.ibm.ram.internal.jaxb.ConfigurationDetail;
import com.ibm.ram.internal.jaxb.EventConfiguration;
import com.ibm.ram.internal.jaxb.EventType;
import com.ibm.ram.internal.jaxb.User;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="event", namespace="http://jazz.net/xmlns/ecalm/ram/internal/v7.2")
public class Event {
	private EventConfiguration fEventConfiguration;
	private String fName;
	private String fDescription;
	private Asset fAsset;
	private User fUser;

	/**
	 * Creating the configuration here lets getType and setType work on a fresh event, since they
	 * dereference it without a null check.
	 */
	public Event() {
		fEventConfiguration = new EventConfiguration();
	}

	public Event(EventType type, String name, String description){
		this();
		fEventConfiguration.setType(type);
		fName = name;
		fDescription = description;
	}
	
	/**
	 * Stores the caller's configuration reference, so setType on this event changes that same
	 * object.
	 */
	public Event(EventConfiguration config, String name, String description){
		fEventConfiguration = config;
		fName = name;
		fDescription = description;
	}

	public EventConfiguration getEventConfiguration(){
		return fEventConfiguration;
	}
	
	public void setEventConfiguration(EventConfiguration eventConfiguration){
		this.fEventConfiguration = eventConfiguration;
	}
	
	@XmlAttribute(name="type", namespace="http://jazz.net/xmlns/ecalm/ram/internal/v7.2")
	public EventType getType() {
		return fEventConfiguration.getType();
	}

	public void setType(EventType type) {
		fEventConfiguration.setType(type);
	}

	@XmlElement(name="name", namespace="http://jazz.net/xmlns/ecalm/ram/internal/v7.2")
	public String getName() {
		return fName;
	}

	public void setName(String name) {
		this.fName = name;
	}

	@XmlElement(name="description", namespace="http://jazz.net/xmlns/ecalm/ram/internal/v7.2")
	public String getDescription() {
		return fDescription;
	}

	public void setDescription(String description) {
		this.fDescription = description;
	}

	public Asset getAsset() {
		return fAsset;
	}

	public void setAsset(Asset asset) {
		this.fAsset = asset;
	}
	
	public User getUser() {
		return fUser;
	}

	public void setUser(User user) {
		this.fUser = user;
	}
	
	/**
	 * Scans for the first detail with a matching key and returns its first value, or null when no
	 * key matches or that detail has no values. For a detail a=[x, y], key a yields x. The key
	 * must be non-null.
	 */
	protected static String getConfigDetailValue(EventConfiguration eventConfig, String key){
		String ret = null;
		List<ConfigurationDetail> details = eventConfig.getConfigurationDetails();
		for(ConfigurationDetail detail:details){
			if(key.equals(detail.getKey())){
				if(detail.getValues().size() > 0){
					ret = (String)detail.getValues().get(0);
				}
				// Stopping at the first match means later details with the same key are never
				// read, even if this one is empty.
				break;
			}
		}
		return ret;
	}

	protected static List<String> getConfigDetailValues(EventConfiguration eventConfig, String key){
		List<String> ret = null;
		List<ConfigurationDetail> details = eventConfig.getConfigurationDetails();
		for(ConfigurationDetail detail:details){
			if(key.equals(detail.getKey())){
				ret = detail.getValues();
				break;
			}
		}
		return ret;
	}

	/**
	 * A null value passes a null list on, which removes the detail; otherwise the value becomes a
	 * one-element list.
	 */
	protected static void setConfigDetailValue(EventConfiguration eventConfig, String key, String value){
		List<String> vals = null;
		if(value != null){
			vals = new ArrayList<String>();
			vals.add(value);
		}
		
		setConfigDetailValues(eventConfig, key, vals);
	}

	protected static void setConfigDetailValues(EventConfiguration eventConfig, String key, List<String> values){
		ConfigurationDetail cDetial = null;
		List<ConfigurationDetail> details = eventConfig.getConfigurationDetails();
		for(ConfigurationDetail detail:details){
			if(key.equals(detail.getKey())){
				cDetial = detail;
				break;
			}
		}
		
		// A found detail with null values is removed, and a found detail with values has them
		// replaced. A missing detail with values is appended as new, and a missing detail with
		// null values changes nothing.
		if(cDetial != null && values == null){
			eventConfig.getConfigurationDetails().remove(cDetial);			
		}else if(cDetial != null){
			// Clearing first makes this a replace rather than an append; an empty list leaves the
			// detail in place with no values.
			cDetial.getValues().clear();
			cDetial.getValues().addAll(values);
		}else if(values != null){
			ConfigurationDetail detail = new ConfigurationDetail();
			detail.setKey(key);
			detail.getValues().addAll(values);
			eventConfig.getConfigurationDetails().add(detail);
		}
	}
}
