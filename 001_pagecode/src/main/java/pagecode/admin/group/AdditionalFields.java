package pagecode.admin.group;

import com.ibm.ram.problems.ProblemException;
import com.ibm.ram.problems.admin.ProblemsConfigFieldDef;
import com.ibm.ram.problems.cq.CQAdminServiceFactory;
import com.ibm.ram.repository.review.ramdefault.ClearQuestReviewConfiguration;

import org.apache.log4j.Logger;

import pagecode.PageCodeBase;

/**
 * Page code of the fields of the ClearQuest record a ClearQuest review writes to (pc_AdditionalFields),
 * part of the page that edits the review: the fields of the record type the review uses, read from
 * ClearQuest. The review being edited is the working copy the page keeps in the session.
 */
public class AdditionalFields extends PageCodeBase {

	private static final Logger logger = Logger.getLogger(AdditionalFields.class);

	/**
	 * The session key of the configuration of the ClearQuest review being edited.
	 */
	public static final String WORKING_COPY_CLEAR_QUEST_CONFIG_KEY = "clearQuestReviewConfiguration"; //$NON-NLS-1$

	/**
	 * Null means not read yet; an empty array means read, with nothing found.
	 */
	private ProblemsConfigFieldDef[] allFieldDefs;

	/**
	 * @return the fields of the review's record type; none if no record type is chosen or ClearQuest
	 *         cannot be read (which is logged)
	 */
	public ProblemsConfigFieldDef[] getAllFieldDefs() {
		if (allFieldDefs == null) {
			// The empty array is set before the read, so a missing configuration or a failed read
			// is not tried again. Every later call returns the empty array until clearContext.
			allFieldDefs = new ProblemsConfigFieldDef[0];
			Object config = getSessionScope().get(WORKING_COPY_CLEAR_QUEST_CONFIG_KEY);
			// instanceof is also false for null: with no working copy in the session, or one of
			// another kind, there are no fields.
			if (config instanceof ClearQuestReviewConfiguration) {
				try {
					allFieldDefs = CQAdminServiceFactory.SOLE_INSTANCE.createCQAdminService().getFieldDefs(
							(ClearQuestReviewConfiguration) config);
				} catch (ProblemException e) {
					logger.warn("The fields of the record type could not be read", e); //$NON-NLS-1$
				}
			}
		}
		return allFieldDefs;
	}

	/**
	 * Drops the fields read, so that they are read again (for another record type).
	 */
	public void clearContext() {
		allFieldDefs = null;
	}

	/**
	 * Sets the mapping of the review's values to the fields beyond the comments for a newly chosen
	 * record type: none is mapped at first, the administrator maps them.
	 */
	public void defaultAdditionalFieldsMap() {
	}
}
