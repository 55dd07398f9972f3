package com.ibm.ram.common.data;

/**
 * An activity of a type the user defines (type ids 1000 to 1100), recorded against an asset.
 */
public class CustomAssetActivity extends AssetActivity {

	/**
	 * typeId and numberData are 0 until set, and setTypeId stores any int without checking the
	 * range above.
	 */
	private int typeId;
	private String label;
	private String description;
	private long numberData;

	public int getTypeId() {
		return typeId;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getNumberData() {
		return numberData;
	}

	public void setNumberData(long numberData) {
		this.numberData = numberData;
	}
}
