package pagecode.admin.repository;
import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.defaultprofile.util.Utilities;
import com.ibm.ram.repository.assets.IAssetInformation;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.core.ImportExportManager;
import com.ibm.ram.repository.sdo.AssetRelationType;
import com.ibm.ram.repository.sdo.AssetType;
import com.ibm.ram.repository.sdo.ClassificationSchema_sdo;
import com.ibm.ram.repository.web.bundles.WebMessages;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.faces.application.FacesMessage;

public class ModifyLibrary extends RepositoryAdministrationPageCodeBase {

	private IRepositoryAccess repositoryAccess;

	/**
	 * Removes one global attribute from the library being built and reports an error if it is
	 * still present afterwards. The pending-removal key is cleared first, so a value left by an
	 * earlier request is not acted on again.
	 */
	public void doRemoveAssetAttribute() {

		String attrURI = this.getRAMContext("uri");
		this.getSessionScope().remove("REMOVE_ASSET_ATTRIBUTE");

		if (attrURI != null) {

			ImportExportManager.ExportInput exportLibrary = this.getSchemaSetWrapper().exportLibrary;
			// Removal is checked only after the snapshot, so the lookup below reads the state
			// after the removal was applied.
			if (exportLibrary != null) { // The library must be created.
				exportLibrary.removeGlobalAttribute(attrURI);
				exportLibrary.snapshot(true, this.getRAMUser());

				// Now check to see if the removal succeeded or failed.
				Collection attributes = exportLibrary.getGlobalAttributes();
				// If the attribute is still found after the removal, the removal was refused
				// because something still depends on it.
				Attribute existing = null;

				if (attributes != null) {
					for (Iterator attItr = attributes.iterator(); attItr
							.hasNext();) {
						Attribute cs = (Attribute) attItr.next();

						if (attrURI.equals(cs.getUriString())) {
							existing = cs;
							break;
						}
					}
				}

				if (existing != null) {
					this
							.getFacesContext()
							.addMessage(
									"modifyLibraryFragment:topForm",
									new FacesMessage(
											FacesMessage.SEVERITY_ERROR,
											MessageFormat
													.format(
															WebMessages
																	.getString("ModifyLibrary_CannotRemoveDependency_Attribute"),
															existing.getName()),
											null));
				}

				this.refreshCreateErrorMessage();
			}
		} else {

			// Without an export library there is nothing to edit here. If a library was imported,
			// the page redirects to its create-new-version view.
			if (this.getSchemaSetWrapper().importLibrary != null) {

				String id = this.getSchemaSetID();
				String version = this.getSchemaSetVersion();

				// Earlier session state is cleared before the session key is set, so the value
				// stored below survives the redirect.
				cleanSessionPersists();

				StringBuffer newURL = new StringBuffer(
						"/admin/repository/modifyLibrary.faces");
				Utilities.appendQueryParm("lid", id, true, newURL);
				Utilities.appendQueryParm("v", version, false, newURL);
				Utilities.appendQueryParm("action", "createnewversion", false,
						newURL);
				this
						.getSessionScope()
						.put("REMOVE_ASSET_ATTRIBUTE", attrURI);
				redirectToPage(newURL);

			}

		}

	}

	/**
	 * Same flow as doRemoveAssetAttribute, but asset relationships are matched by name instead of
	 * by URI.
	 */
	public void doRemoveAssetRelationship() {

		String relName = this.getRAMContext("name");
		this.getSessionScope().remove("REMOVE_ASSET_RELATIONSHIP");

		if (relName != null) {

			ImportExportManager.ExportInput exportLibrary = this.getSchemaSetWrapper().exportLibrary;
			if (exportLibrary != null) { // The library must be created.
				exportLibrary.removeAssetRelationship(relName);
				exportLibrary.snapshot(true, this.getRAMUser());

				// Now check to see if the removal succeeded or failed.
				Collection relationships = exportLibrary
						.getAssetRelationships();
				AssetRelationType existing = null;

				if (relationships != null) {
					for (Iterator attItr = relationships.iterator(); attItr
							.hasNext();) {
						AssetRelationType cs = (AssetRelationType) attItr.next();

						if (relName.equals(cs.getName())) {
							existing = cs;
							break;
						}
					}
				}

				if (existing != null) {
					this
							.getFacesContext()
							.addMessage(
									"modifyLibraryFragment:topForm",
									new FacesMessage(
											FacesMessage.SEVERITY_ERROR,
											MessageFormat
													.format(
															WebMessages
																	.getString("ModifyLibrary_CannotRemoveDependency_Relationship"),
															existing.getName()),
											null));
				}

				this.refreshCreateErrorMessage();
			}
		} else {

			if (this.getSchemaSetWrapper().importLibrary != null) {

				String id = this.getSchemaSetID();
				String version = this.getSchemaSetVersion();

				cleanSessionPersists();

				StringBuffer newURL = new StringBuffer(
						"/admin/repository/modifyLibrary.faces");
				Utilities.appendQueryParm("lid", id, true, newURL);
				Utilities.appendQueryParm("v", version, false, newURL);
				Utilities.appendQueryParm("action", "createnewversion", false,
						newURL);
				this.getSessionScope().put("REMOVE_ASSET_RELATIONSHIP",
						relName);
				redirectToPage(newURL);

			}

		}

	}

	/**
	 * Removes one asset, matched by both id and version, and needs both context values. Unlike the
	 * other single-item removals, the redirect branch runs when the export library is missing, not
	 * when the asset id or version is missing.
	 */
	public void doRemoveAsset() {

		String id = this.getRAMContext("removeId");
		String version = this.getRAMContext("removeVersion");

		this.getSessionScope().remove("REMOVE_ASSET");

		if (id != null && version != null) {

			ImportExportManager.ExportInput exportLibrary = this.getSchemaSetWrapper().exportLibrary;
			if (exportLibrary != null) { // The library must be created.
				// The wrapper carries only the id and version that removeAsset matches on.
				exportLibrary.removeAsset(new InnerAssetInformation(id, version));
				exportLibrary.snapshot(true, this.getRAMUser());

				// Now check to see if the removal succeeded or failed.
				Collection assets = exportLibrary.getIAssetInformations();
				IAssetInformation existing = null;

				if (assets != null) {
					for (Iterator attItr = assets.iterator(); attItr.hasNext();) {
						IAssetInformation cs = (IAssetInformation) attItr.next();

						// A match requires both id and version, so another version of the same
						// asset does not count as a failed removal.
						if (id.equals(cs.getId())
								&& version.equals(cs.getVersion())) {
							existing = cs;
							break;
						}
					}
				}

				if (existing != null) {
					this
							.getFacesContext()
							.addMessage(
									"modifyLibraryFragment:topForm",
									new FacesMessage(
											FacesMessage.SEVERITY_ERROR,
											MessageFormat
													.format(
															WebMessages
																	.getString("ModifyLibrary_CannotRemoveDependency_Asset"),
															existing.getName(),
															existing
																	.getVersion()),
											null));
				}

				this.refreshCreateErrorMessage();
			} else {

				if (this.getSchemaSetWrapper().importLibrary != null) {

					String lid = this.getSchemaSetID();
					String lversion = this.getSchemaSetVersion();

					cleanSessionPersists();

					StringBuffer newURL = new StringBuffer(
							"/admin/repository/modifyLibrary.faces");
					Utilities.appendQueryParm("lid", lid, true, newURL);
					Utilities.appendQueryParm("v", lversion, false,
							newURL);
					Utilities.appendQueryParm("action", "createnewversion",
							false, newURL);
					// The id and version travel in one session string, joined by "####". For
					// example, id "A1" and version "2.0" become "A1####2.0".
					this.getSessionScope().put("REMOVE_ASSET",
							id + "####" + version);
					redirectToPage(newURL);
				}
			}
		}
	}

	/**
	 * Removes every selected type, category schema, attribute, relationship and asset in one pass.
	 * It then takes a single snapshot and reports each selected entry that survived it. Nothing
	 * happens when no export library exists.
	 */
	public void doRemoveSelected() {

		SchemaSetWrapper schemaSetWrapper = this.getSchemaSetWrapper();

		ImportExportManager.ExportInput exportLibrary = schemaSetWrapper.exportLibrary;

		if (exportLibrary != null) {

			// Holds every wrapper that was asked to be removed, so each one can be checked against
			// the library after the snapshot.
			List<ElementWrapper> removedList = new ArrayList<ElementWrapper>();

			AssetTypeWrapper[] types = schemaSetWrapper.getTypes();
			if (types != null) {
				for (int tc = 0; tc < types.length; tc++) {
					if (types[tc].isSelected()) {
						exportLibrary.removeAssetType(types[tc].getTypeID());
						removedList.add(types[tc]);
					}
				}
			}

			CategorySchemaWrapper[] cats = schemaSetWrapper
					.getCategorySchemas();
			if (cats != null) {
				for (int tc = 0; tc < cats.length; tc++) {
					if (cats[tc].isSelected()) {
						exportLibrary.removeCategory(cats[tc].getUri());
						removedList.add(cats[tc]);
					}
				}
			}

			AssetAttributeWrapper[] attrs = schemaSetWrapper.getAttributes();
			if (attrs != null) {
				for (int tc = 0; tc < attrs.length; tc++) {
					if (attrs[tc].isSelected()) {
						exportLibrary
								.removeGlobalAttribute(attrs[tc].getUri());
						removedList.add(attrs[tc]);
					}
				}
			}

			RelationshipWrapper[] rels = schemaSetWrapper.getRelationships();
			if (rels != null) {
				for (int tc = 0; tc < rels.length; tc++) {
					if (rels[tc].isSelected()) {
						exportLibrary.removeAssetRelationship(rels[tc]
								.getName());
						removedList.add(rels[tc]);
					}
				}
			}

			AssetWrapper[] assets = schemaSetWrapper.getAssets();
			if (assets != null) {
				for (int tc = 0; tc < assets.length; tc++) {
					if (assets[tc].isSelected()) {
						String id = assets[tc].getId();
						String version = assets[tc].getVersion();
						exportLibrary.removeAsset(new InnerAssetInformation(id, version));
						removedList.add(assets[tc]);
					}
				}
			}

			// One snapshot covers all the removals. Checking before this point would not see the
			// result of any of them.
			exportLibrary.snapshot(true, this.getRAMUser());

			// Collects one HTML line per entry that could not be removed. Each line ends in
			// "<br>", because the text is shown as the message detail.
			StringBuffer cannotRemoveDetails = new StringBuffer();

			for (Iterator iterator = removedList.iterator(); iterator.hasNext();) {
				ElementWrapper elementWrapper = (ElementWrapper) iterator.next();
				// Each wrapper kind is compared against the library collection of the same kind. A
				// match means that entry is still present after the snapshot.
				if (elementWrapper instanceof AssetTypeWrapper) {
					AssetTypeWrapper removedType = (AssetTypeWrapper)elementWrapper;
					Collection<AssetType> existingTypes = exportLibrary.getAssetTypes();
					if (existingTypes != null) {
						for (Iterator existItr = existingTypes.iterator(); existItr.hasNext();) {
							AssetType assetType = (AssetType) existItr.next();
							if (assetType.getId()==removedType.getTypeID()) {
								cannotRemoveDetails.append(MessageFormat.format(WebMessages.getString("ModifyLibrary_CannotRemoveDependency_AssetType")+"<br>",assetType.getName()));
							}
						}
					}
				} else if(elementWrapper instanceof CategorySchemaWrapper) {
					
					CategorySchemaWrapper removed = (CategorySchemaWrapper)elementWrapper;
					Collection<ClassificationSchema_sdo> existing = exportLibrary.getCategories();
					if (existing != null) {
						for (Iterator existItr = existing.iterator(); existItr.hasNext();) {
							ClassificationSchema_sdo exist = (ClassificationSchema_sdo) existItr.next();
							if (exist.getURI().equals(removed.getUri())) {
								cannotRemoveDetails.append(MessageFormat.format(WebMessages.getString("ModifyLibrary_CannotRemoveDependency_CategorySchema")+"<br>",exist.getName()));
							}
						}
					}
					
				} else if(elementWrapper instanceof AssetAttributeWrapper) {
					
					AssetAttributeWrapper removed = (AssetAttributeWrapper)elementWrapper;
					Collection<Attribute> existing = exportLibrary.getGlobalAttributes();
					if (existing != null) {
						for (Iterator existItr = existing.iterator(); existItr.hasNext();) {
							Attribute exist = (Attribute)existItr.next();
							if (exist.getUriString().equals(removed.getUri())) {
								cannotRemoveDetails.append(MessageFormat.format(WebMessages.getString("ModifyLibrary_CannotRemoveDependency_Attribute")+"<br>",exist.getName()));
							}
						}
					}
					
				} else if(elementWrapper instanceof AssetWrapper) {
					
					AssetWrapper removed = (AssetWrapper)elementWrapper;
					Collection<IAssetInformation> existing = exportLibrary.getIAssetInformations();
					if (existing != null) {
						for (Iterator existItr = existing.iterator(); existItr.hasNext();) {
							IAssetInformation exist = (IAssetInformation) existItr.next();
							// Assets need both id and version to match, as in doRemoveAsset.
							if (exist.getId().equals(removed.getId())) {
								if(exist.getVersion().equals(removed.getVersion())) {
									cannotRemoveDetails.append(MessageFormat.format(WebMessages.getString("ModifyLibrary_CannotRemoveDependency_Asset")+"<br>",exist.getName(),exist.getVersion()));
								}
							}
						}
					}
					
				} else if(elementWrapper instanceof RelationshipWrapper) {
					
					RelationshipWrapper removed = (RelationshipWrapper)elementWrapper;
					Collection<AssetRelationType> existing = exportLibrary.getAssetRelationships();
					if (existing != null) {
						for (Iterator existItr = existing.iterator(); existItr.hasNext();) {
							AssetRelationType exist = (AssetRelationType)existItr.next();
							if (exist.getName().equals(removed.getName())) {
								cannotRemoveDetails.append(MessageFormat.format(WebMessages.getString("ModifyLibrary_CannotRemoveDependency_Relationship")+"<br>",exist.getName()));
							}
						}
					}
					
				}
			}
			// The wrapper is refreshed only after all checks, so the page shows what the library
			// actually holds now.
			getSchemaSetWrapper().refresh();
			// An error is added only when at least one entry survived. A fully successful removal
			// adds no message.
			if(cannotRemoveDetails.toString().length()>0) {
            this.getFacesContext().addMessage(
					"modifyLibraryFragment:topForm",
					new FacesMessage(FacesMessage.SEVERITY_ERROR,
						WebMessages.getString("ModifyLibrary_CannotRemoveSomeEntries"),
						cannotRemoveDetails.toString()));
			}
			this.refreshCreateErrorMessage();
		}

	}

	/**
	 * Returns an empty title for any action other than the five listed, including a null action.
	 */
	public String getPageTitle() {
		String title = "";

		if ("create".equals(this.getAction())) {
			title = WebMessages.getString("ModifyLibrary_PageTitle_NewLibrary");
		} else if ("createnewversion".equals(this.getAction())) {
			title = WebMessages
					.getString("ModifyLibrary_PageTitle_NewLibraryVersion");
		} else if ("load".equals(this.getAction())) {
			title = WebMessages.getString("ModifyLibrary_PageTitle_EnableLibrary");
		} else if ("revert".equals(this.getAction())) {
			title = WebMessages.getString("ModifyLibrary_PageTitle_RevertLibrary");
		} else if ("unload".equals(this.getAction())) {
			title = WebMessages.getString("ModifyLibrary_PageTitle_DisableLibrary");
		}

		return title;
	}

	/**
	 * Falls back to the default description for any action not listed.
	 */
	public String getPageDescription() {
		String description = WebMessages
				.getString("ModifyLibrary_PageDescription_Default_Description");

		if ("create".equals(this.getAction())) {
			description = WebMessages
					.getString("ModifyLibrary_PageDescription_Action_Create");
		} else if ("createnewversion".equals(this.getAction())) {
			description = WebMessages
					.getString("ModifyLibrary_PageDescription_Action_CreateNewVersion");
		} else if ("load".equals(this.getAction())) {
			description = WebMessages
					.getString("ModifyLibrary_PageDescription_Action_Enable");
		} else if ("revert".equals(this.getAction())) {
			description = WebMessages
					.getString("ModifyLibrary_PageDescription_Action_Revert");
		} else if ("unload".equals(this.getAction())) {
			description = WebMessages
					.getString("ModifyLibrary_PageDescription_Action_Disable");
		}

		return description;
	}

	/**
	 * Turns each line break into "<br>". CRLF is tried first in the pattern, so "a\r\nb" becomes
	 * "a<br>b" rather than getting two breaks. A null message is returned as null.
	 */
	private static String convertLineDelimitersToHTML(String msg) {
		if (msg != null) {
			msg = msg.replaceAll("\r\n|\r|\n", "<br>");
		}

		return msg;
	}

	/**
	 * Looks up the repository access on first use and reuses it on later calls.
	 */
	private IRepositoryAccess getRAMAccess() {
		if (this.repositoryAccess == null) {
			this.repositoryAccess = IRepositoryAccess.FACTORY
					.getInstance();
		}

		return this.repositoryAccess;
	}

}
