package com.ibm.ram.applet.visualbrowse.model;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The colours of the asset types on the canvas. A type gets the next colour of the palette the
 * first time it is shown, so the colours depend on the order the types appear in; a favorite keeps
 * them with the canvas.
 */
public class TypeLegend {

	private static final Color[] PALETTE = { new Color(0x9C, 0xC3, 0xE6), new Color(0xF4, 0xB1, 0x83),
			new Color(0xA9, 0xD1, 0x8E), new Color(0xFF, 0xD9, 0x66), new Color(0xC9, 0xA9, 0xDB),
			new Color(0x8E, 0xD1, 0xC6), new Color(0xF2, 0x9C, 0xB5), new Color(0xBF, 0xBF, 0xBF) };

	/**
	 * Static, so every canvas in the JVM shares one set of type colours.
	 */
	private static final Map<String, Integer> typeColors = new LinkedHashMap<String, Integer>();

	private TypeLegend() {
	}

	/**
	 * @return the colour of the asset type, given now if the type has none yet
	 */
	public static synchronized Color getColor(String typeName) {
		Integer rgb = typeColors.get(typeName);
		if (rgb == null) {
			// The palette index is the number of types coloured so far, so the ninth type (size 8,
			// 8 % 8 = 0) gets the first colour again. The mask drops alpha, so colours are stored
			// and rebuilt opaque.
			rgb = Integer.valueOf(PALETTE[typeColors.size() % PALETTE.length].getRGB() & 0xFFFFFF);
			typeColors.put(typeName, rgb);
		}
		return new Color(rgb.intValue());
	}

	/**
	 * @return a copy of the colours given so far: type name to RGB, in the order they were given
	 */
	public static synchronized Map<String, Integer> getSerializableTypeColorMap() {
		return new LinkedHashMap<String, Integer>(typeColors);
	}

	/**
	 * Replace the colours given so far, e.g. by those of an opened favorite.
	 */
	public static synchronized void setSerializableTypeColorMap(Map<String, Integer> map) {
		typeColors.clear();
		// Types added later keep counting from the size of the new map.
		typeColors.putAll(map);
	}
}
