package com.ibm.ram.repository.sdo;

/**
 * A review or policy process of a group of the repository (a community): where it stands among the
 * group's processes, and its configuration as XML (see
 * {@link com.ibm.ram.repository.review.ramdefault.ReviewConfiguration}). Its number is given by the
 * repository when the process is added.
 */
public class ReviewProcess {

	private int id = -1;
	/**
	 * Held as an object; ResourceGroup.equals compares only ids, so a copy of the group matches
	 * it.
	 */
	private ResourceGroup resourceGroup;
	/**
	 * A double, so a value always fits between two neighbours without renumbering them: 1.5 goes
	 * between 1.0 and 2.0.
	 */
	private double order;
	private String reviewInfoXML;

	/**
	 * @return the number the repository knows the process by, or -1 before it is added
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the group the process belongs to
	 */
	public ResourceGroup getResourceGroup() {
		return resourceGroup;
	}

	public void setResourceGroup(ResourceGroup resourceGroup) {
		this.resourceGroup = resourceGroup;
	}

	/**
	 * @return where the process stands among the group's processes: the lowest is tried first
	 */
	public double getOrder() {
		return order;
	}

	public void setOrder(double order) {
		this.order = order;
	}

	public String getReviewInfoXML() {
		return reviewInfoXML;
	}

	public void setReviewInfoXML(String reviewInfoXML) {
		this.reviewInfoXML = reviewInfoXML;
	}
}
