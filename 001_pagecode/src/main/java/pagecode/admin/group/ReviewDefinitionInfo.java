package pagecode.admin.group;

import com.ibm.ram.problems.admin.ProblemTrackingRepoConfig;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.review.Utilities;
import com.ibm.ram.repository.review.ramdefault.ClearQuestReviewConfiguration;
import com.ibm.ram.repository.review.ramdefault.CustomReviewConfiguration;
import com.ibm.ram.repository.review.ramdefault.ReviewConfiguration;
import com.ibm.ram.repository.review.ramdefault.UserAndUserGroupConfiguration;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.sdo.ReviewProcess;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.SecurityManager;

import java.util.Calendar;

/**
 * A review or policy process of a community as the page that creates or edits it holds it: the
 * process's configuration while it is edited, the process's number (-1 for a new one) and place
 * among the community's processes, and the choices of the page that are not part of the
 * configuration yet.
 */
public class ReviewDefinitionInfo extends UserAndUserGroupReviewProcessInfo {

	/**
	 * The units the expiration time may be given in, by their choice on the page.
	 */
	public static final String EXPIRATION_YEARS = "years"; //$NON-NLS-1$
	public static final String EXPIRATION_MONTHS = "months"; //$NON-NLS-1$
	public static final String EXPIRATION_WEEKS = "weeks"; //$NON-NLS-1$

	private int reviewProcessID;
	private double order;
	private boolean displayingWarning;
	private String selectedEntityName;
	private String selectedExpirationValue;

	/**
	 * A stored process.
	 * 
	 * @throws IRepositoryAccess.UserNotFoundException if a member of its review board is not known to
	 *             the repository
	 */
	public ReviewDefinitionInfo(ReviewProcess process) throws IRepositoryAccess.UserNotFoundException {
		// The configuration is rebuilt from the process's stored XML, which first goes through
		// Utilities.decodeXML. The cast holds only for user and user group configurations; any
		// other kind throws ClassCastException.
		this((UserAndUserGroupConfiguration) ReviewConfiguration.create(Utilities.decodeXML(process.getReviewInfoXML())),
				process.getResourceGroup());
		// These values replace the -1 that the delegated constructor sets for a new process.
		reviewProcessID = process.getId();
		order = process.getOrder();
		// Every member of the review board is checked before the page gets this info. The first
		// unknown uid ends construction, so a process whose board names an unknown user cannot be
		// opened here.
		for (String uid : getReviewConfiguration().getReviewBoardUids()) {
			if (SecurityManager.getManager().getUserInfo(uid) == null) {
				throw new IRepositoryAccess.UserNotFoundException("The review board member " + uid + " is not known"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/**
	 * A new process of the community (number -1, placed after the others).
	 * 
	 * @param configuration its configuration
	 */
	public ReviewDefinitionInfo(UserAndUserGroupConfiguration configuration, ResourceGroup group) {
		// The process type is taken from the configuration itself, so the two cannot disagree.
		super(configuration.getProcessType(), configuration);
		setGroup(group);
		reviewProcessID = -1;
		order = -1;
		// The entered text starts as the stored amount (an amount of 2 gives "2"), so the page
		// first shows what the configuration holds.
		selectedExpirationValue = Integer.toString(configuration.getExpirationCalendarAmount());
		// Only ClearQuest configurations carry a record type. For any other kind this stays null,
		// which isEntityNameSelected reads as no choice.
		if (configuration instanceof ClearQuestReviewConfiguration) {
			selectedEntityName = ((ClearQuestReviewConfiguration) configuration).getEntityName();
		}
	}

	/**
	 * @return the configuration being edited
	 */
	public UserAndUserGroupConfiguration getReviewConfiguration() {
		return getConfiguration();
	}

	/**
	 * @return the process's number, or -1 for one not stored yet
	 */
	public int getReviewProcessID() {
		return reviewProcessID;
	}

	public void setReviewProcessID(int reviewProcessID) {
		this.reviewProcessID = reviewProcessID;
	}

	/**
	 * @return the place of the process among the community's processes; negative for a new one
	 *         (placed after the others)
	 */
	public double getOrder() {
		return order;
	}

	public void addReviewBoardMember(IUser user) {
		// The board holds each uid once. Adding a member who is already on it changes nothing and
		// leaves the changed flag as it was.
		if (!getReviewConfiguration().getReviewBoardUids().contains(user.getUid())) {
			getReviewConfiguration().getReviewBoardUids().add(user.getUid());
			setChanged(true);
		}
	}

	public void removeReviewBoardMember(String uid) {
		// Only a uid that was actually removed marks the info changed. Removing an absent uid
		// changes nothing.
		if (getReviewConfiguration().getReviewBoardUids().remove(uid)) {
			setChanged(true);
		}
	}

	/**
	 * @see ReviewConfiguration#addCondition(ReviewConfiguration.ReviewConditionSet,
	 *      ReviewConfiguration.ReviewCondition)
	 */
	public void addCondition(ReviewConfiguration.ReviewConditionSet set, ReviewConfiguration.ReviewCondition condition) {
		getReviewConfiguration().addCondition(set, condition);
		// The info is marked changed without checking whether the condition set really changed.
		setChanged(true);
	}

	/**
	 * @see ReviewConfiguration#removeCondition(ReviewConfiguration.ReviewConditionSet, String)
	 */
	public void removeCondition(ReviewConfiguration.ReviewConditionSet set, String conditionID) {
		getReviewConfiguration().removeCondition(set, conditionID);
		setChanged(true);
	}

	/**
	 * @return the record type of a ClearQuest review chosen on the page
	 */
	public String getSelectedEntityName() {
		return selectedEntityName;
	}

	public void setSelectedEntityName(String selectedEntityName) {
		this.selectedEntityName = selectedEntityName;
	}

	/**
	 * @return true if a record type is chosen for a ClearQuest review
	 */
	public boolean isEntityNameSelected() {
		// Null, the empty string and the literal "NONE" all count as no record type chosen.
		return selectedEntityName != null && selectedEntityName.length() > 0 && !"NONE".equals(selectedEntityName); //$NON-NLS-1$
	}

	/**
	 * Chooses the connection of a ClearQuest or custom review.
	 */
	public void setProblemTrackingRepoConfig(ProblemTrackingRepoConfig config) {
		// Only ClearQuest and custom reviews keep a connection; for any other process this call
		// does nothing. A custom review keeps only the connection's id, or null when config is
		// null.
		if (isClearQuestReview()) {
			((ClearQuestReviewConfiguration) getReviewConfiguration()).setDefectRepoConfig(config);
		} else if (isCustomReview()) {
			((CustomReviewConfiguration) getReviewConfiguration()).setRepoId(config == null ? null : Integer.valueOf(config
					.getId()));
		}
	}

	/**
	 * @return true while the page shows the warnings of a save, which a second save overrides
	 */
	public boolean isDisplayingWarning() {
		return displayingWarning;
	}

	public void setDisplayingWarning(boolean displayingWarning) {
		this.displayingWarning = displayingWarning;
	}

	public boolean getHasExpirationDate() {
		return getReviewConfiguration().getHasExpirationDate();
	}

	public void setHasExpirationDate(boolean hasExpirationDate) {
		getReviewConfiguration().setHasExpirationDate(hasExpirationDate);
	}

	/**
	 * @return how many units an approved asset stays approved, as entered
	 */
	public String getSelectedExpirationValue() {
		return selectedExpirationValue;
	}

	/**
	 * Takes the value entered; a number is kept in the configuration.
	 */
	public void setSelectedExpirationValue(String selectedExpirationValue) {
		// The text is kept exactly as entered, even when it is not a number, so the page can show
		// it again.
		this.selectedExpirationValue = selectedExpirationValue;
		try {
			// Surrounding spaces are ignored, so " 3 " stores 3. Text that is not a whole number
			// leaves the configuration's previous amount in place.
			getReviewConfiguration().setExpirationCalendarAmount(Integer.parseInt(selectedExpirationValue.trim()));
		} catch (NumberFormatException e) {
			// the page's check tells of it
		}
	}

	/**
	 * @return the unit of the expiration time: {@link #EXPIRATION_YEARS}, {@link #EXPIRATION_MONTHS}
	 *         or {@link #EXPIRATION_WEEKS}
	 */
	public String getSelectedExpirationUnit() {
		// Any field other than MONTH or WEEK_OF_YEAR is shown as years.
		switch (getReviewConfiguration().getExpirationCalendarField()) {
		case Calendar.MONTH:
			return EXPIRATION_MONTHS;
		case Calendar.WEEK_OF_YEAR:
			return EXPIRATION_WEEKS;
		default:
			return EXPIRATION_YEARS;
		}
	}

	public void setSelectedExpirationUnit(String unit) {
		// Any unit other than months or weeks, including null, stores Calendar.YEAR. This mirrors
		// getSelectedExpirationUnit, so a read and write round trip keeps the unit.
		getReviewConfiguration().setExpirationCalendarField(EXPIRATION_MONTHS.equals(unit) ? Calendar.MONTH
				: EXPIRATION_WEEKS.equals(unit) ? Calendar.WEEK_OF_YEAR : Calendar.YEAR);
	}

	public boolean getRunPoliciesSubmit() {
		return getReviewConfiguration().isRunPolicies(ReviewConfiguration.EVENT_SUBMIT);
	}

	/**
	 * Only the submit and approve events can be set through this class; the other events are only
	 * read here.
	 */
	public void setRunPoliciesSubmit(boolean run) {
		getReviewConfiguration().setRunPolicies(ReviewConfiguration.EVENT_SUBMIT, run);
	}

	public boolean getRunPoliciesApprove() {
		return getReviewConfiguration().isRunPolicies(ReviewConfiguration.EVENT_APPROVE);
	}

	public void setRunPoliciesApprove(boolean run) {
		getReviewConfiguration().setRunPolicies(ReviewConfiguration.EVENT_APPROVE, run);
	}

	public boolean getRunPoliciesPublish() {
		return getReviewConfiguration().isRunPolicies(ReviewConfiguration.EVENT_PUBLISH);
	}

	public boolean getRunPoliciesRetire() {
		return getReviewConfiguration().isRunPolicies(ReviewConfiguration.EVENT_RETIRE);
	}

	public boolean getRunPoliciesArchive() {
		return getReviewConfiguration().isRunPolicies(ReviewConfiguration.EVENT_ARCHIVE);
	}

	public boolean getRunPoliciesDelete() {
		return getReviewConfiguration().isRunPolicies(ReviewConfiguration.EVENT_DELETE);
	}

	public boolean getRunPoliciesTimer() {
		return getReviewConfiguration().isRunPolicies(ReviewConfiguration.EVENT_TIMER);
	}

	/**
	 * @return the hours between two runs of the policies on the timer, as entered
	 */
	public String getSelectedPolicyTimerValue() {
		return getReviewConfiguration().getPolicyTimerValue();
	}

	/**
	 * @return how many units pass between two reminders to the reviewers, or null for none
	 */
	public Integer getSelectedReminderValue() {
		return getReviewConfiguration().getReminderValue();
	}

	/**
	 * @return the unit of the reminders: "option_hours", "option_days" or "option_weeks"
	 */
	public String getSelectedReminderUnit() {
		return getReviewConfiguration().getReminderUnit();
	}
}
