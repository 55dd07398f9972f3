package com.ibm.ram.internal.common.data;

/**
 * A user's saved visual browse canvas. As a request it names the favorite by id; as a reply it
 * carries the name, a thumbnail image and the canvas as JSON (VisualBrowseCanvasSO).
 */
public class VisualBrowseFavoriteSO {

	/**
	 * The id is 0 until set.
	 */
	private int id;
	private String name;
	/**
	 * The image file of the thumbnail, e.g. PNG.
	 */
	private byte[] thumbnail;
	/**
	 * The canvas as a JSON string of a VisualBrowseCanvasSO.
	 */
	private String canvasData;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(byte[] thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getCanvasData() {
		return canvasData;
	}

	public void setCanvasData(String canvasData) {
		this.canvasData = canvasData;
	}
}
