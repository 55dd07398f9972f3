package com.ibm.ram.repository.core;

import com.ibm.ram.common.util.ArtifactConstraintValidationError;
import com.ibm.ram.common.util.CategorizationConstraintValidationError;
import com.ibm.ram.common.util.CustomAttributeValidationError;
import com.ibm.ram.common.util.DeltaAssetFileBuilder;
import com.ibm.ram.common.util.FieldValidationError;
import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.common.util.RelationshipConstraintValidationError;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.common.util.ValidationError;
import com.ibm.ram.common.util.ValidationManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.sdo.ResourceGroup;
import com.ibm.ram.repository.security.IUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Validates an asset manifest against the rules of this repository: an asset needs a name and a
 * version before it can be stored, even as a draft, and the pages ask for its community too. No asset type of this repository sets
 * constraints on artifacts, relationships or categories, and no custom attribute is required, so
 * those validations find no error.
 */
public class RepositoryValidationManager extends ValidationManager {

	/**
	 * @param user the user who submits or updates the asset
	 * @param asset the asset updated, or null for a new asset
	 * @param delta the contents given for the asset's artifacts, or null
	 */
	public RepositoryValidationManager(IUser user, IAsset asset, DeltaAssetFileBuilder delta) {
		this.user = user;
	}

	private final IUser user;

	/**
	 * @return the communities the user may submit the asset to: those in which he or she may create
	 *         assets
	 */
	public List<ResourceGroup> getValidSubmitResourceGroups() {
		// A null user gets an empty list. In both cases the list is a new ArrayList the caller may
		// change.
		return user == null ? new ArrayList<ResourceGroup>() : new ArrayList<ResourceGroup>(Arrays.asList(user
				.getEntitledGroups(Entitlement.CREATE_ASSET_LITERAL)));
	}

	/**
	 * @return null: the user may give the asset any type the community offers
	 */
	public List<String> getValidAssetTypesForCreate() {
		return null;
	}

	/**
	 * @return the errors in the name and the version
	 */
	public ValidationError[] validateBlockerOnly() {
		// This returns the same errors as validateFields.
		return validateFields();
	}

	/**
	 * @return an error for a missing name or version, each of which keeps the manifest from being
	 *         stored, and for a missing community, which the pages ask for but which does not keep
	 *         the manifest from being stored
	 */
	public FieldValidationError[] validateFields() {
		List<FieldValidationError> errors = new ArrayList<FieldValidationError>();
		// A name made only of blanks, such as "  ", counts as missing.
		if (UtilitiesCommon.isEmptyStringTrimmed(getManifestBuilder().getName())) {
			errors.add(new FieldValidationError(FieldValidationError.NAME, true, CoreMessages
					.getString("validation_name_required"), true)); //$NON-NLS-1$
		}
		if (UtilitiesCommon.isEmptyStringTrimmed(getManifestBuilder().getVersion())) {
			errors.add(new FieldValidationError(FieldValidationError.VERSION, true, CoreMessages
					.getString("validation_version_required"), true)); //$NON-NLS-1$
		}
		// The community is read from the community descriptor group. No value in it gives the
		// error.
		if (getManifestBuilder().getStandardDescriptorGroupValues(ManifestAccessor.COMMUNITY_GROUP).length == 0) {
			// The last argument is false here and true for name and version: a missing community
			// does not keep the manifest from being stored.
			errors.add(new FieldValidationError(FieldValidationError.COMMUNITY, true, CoreMessages
					.getString("validation_community_required"), false)); //$NON-NLS-1$
		}
		return errors.toArray(new FieldValidationError[errors.size()]);
	}

	public CustomAttributeValidationError[] validateCustomAttributes() {
		// An empty array rather than null, so callers can loop over the result without a check.
		return new CustomAttributeValidationError[0];
	}

	public ArtifactConstraintValidationError[] validateArtifactConstraints() {
		return new ArtifactConstraintValidationError[0];
	}

	public RelationshipConstraintValidationError[] validateRelationshipConstraints() {
		return new RelationshipConstraintValidationError[0];
	}

	public CategorizationConstraintValidationError[] validateCategorizationConstraints() {
		return new CategorizationConstraintValidationError[0];
	}
}
