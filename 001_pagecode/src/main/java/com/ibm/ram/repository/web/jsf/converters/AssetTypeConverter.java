package com.ibm.ram.repository.web.jsf.converters;

import com.ibm.ram.repository.core.AssetTypeManager;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.sdo.AssetType;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;

/**
 * Converts the asset types a select menu offers: a type is written as its URI, and a URI is read
 * back as the type the repository has with it. A choice that is not a type (such as "ANY", any
 * type) is written as it is and read back as no type.
 */
public class AssetTypeConverter implements Converter {

	/**
	 * @throws ConverterException if the repository has no type with the URI
	 */
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		// A blank value and "ANY" both give null, so "any type" and no choice read back the same.
		if (value == null || value.trim().length() == 0 || "ANY".equals(value)) { //$NON-NLS-1$
			return null;
		}
		try {
			return AssetTypeManager.getInstance().getAssetType(value);
		} catch (IRepositoryAccess.AssetTypeNotFoundException e) {
			throw new ConverterException(e.getMessage(), e);
		}
	}

	public String getAsString(FacesContext context, UIComponent component, Object value) {
		if (value == null) {
			return ""; //$NON-NLS-1$
		}
		// A choice that is not a type, such as "ANY", is written with toString, so reading it back
		// gives null.
		return value instanceof AssetType ? ((AssetType) value).getURI() : value.toString();
	}
}
