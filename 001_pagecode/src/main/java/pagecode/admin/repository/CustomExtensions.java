/*
 * Backs an administration page that lists, adds, replaces, removes and downloads repository
 * extensions of two kinds, custom review and policy governor. The two list getters fetch each kind
 * from IRepositoryAccess once per bean and sort it by locale-aware name comparison. The create and
 * update actions turn a file upload into an InputStream, taken either from a temporary file on
 * disk or from in-memory bytes, and hand it to ExtensionManager. They turn each failure into a
 * FacesMessage and read state the page binds first through the setters: class name, type, update
 * or delete id, and upload components. Streams and temporary files are released in finally blocks,
 * and every action returns an empty outcome.
 */
package pagecode.admin.repository;

import com.ibm.faces.component.UIRequest;
import com.ibm.faces.component.html.HtmlFileupload;
import com.ibm.faces.fileupload.util.ContentElement;
import com.ibm.ram.defaultprofile.util.Utilities;
import com.ibm.ram.repository.assets.AssetManager;
import com.ibm.ram.repository.assets.IAsset;
import com.ibm.ram.repository.core.CoreMessages;
import com.ibm.ram.repository.core.IRepositoryAccess;
import com.ibm.ram.repository.extension.ExtensionManager;
import com.ibm.ram.repository.sdo.ExtensionPoint;
import com.ibm.ram.repository.sdo.ExtensionPointKind;
import com.ibm.ram.repository.sdo.RAMDataRoot;
import com.ibm.ram.repository.web.RAMmessageException;
import com.ibm.ram.repository.web.bundles.WebMessages;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.faces.application.FacesMessage;

import org.apache.log4j.Logger;

import pagecode.assetDetail.DownloadRelated;

public class CustomExtensions extends RepositoryAdministrationPageCodeBase {
	private Logger logger = Logger.getLogger(CustomExtensions.class);
		
	/**
	 * Lazily filled caches where null means not yet loaded, so each kind is queried at most once
	 * for the life of this bean instance. Nothing here resets them, so later repository changes
	 * are not seen through the getters of the same instance.
	 */
	private List<ExtensionPoint> reviewExtensions;
	private List<ExtensionPoint> policyExtensions;
	
	
	/**
	 * Bound from the page; the trimmed class name is passed to createExtensionPoint and inserted
	 * into the error summaries of doCreateExtension.
	 */
	private String extensionClassName;
	/**
	 * Numeric kind of a new extension, converted with ExtensionPointKind.get. The error handling
	 * in doCreateExtension pairs 0 with custom review texts and 1 with policy governor texts, and
	 * sets no summary for any other value.
	 */
	private int extensionType;
	/**
	 * Ids bound from the page that select which stored extension doUpdateExtension replaces and
	 * doDeleteExtension removes.
	 */
	private int extensionUpdateID;
	private int extensionDeleteID;
	
	/**
	 * Upload components bound to the add and update forms; the create and update actions read
	 * their local values as ContentElement.
	 */
	protected HtmlFileupload extensionFile;
	protected HtmlFileupload extensionUpdateFile;
	
	/**
	 * Resolved once, when the bean is built, using the locale known at that time.
	 */
	private String defaultPolicyName = CoreMessages.getString("name_RAMPolicyGovernor", getLocale()); //$NON-NLS-1$
	
	/**
	 * Always false, so this flag never asks the page to open the dialog.
	 */
	public boolean isShowDialog() {
		return false;
	}
	
	/**
	 * Returns the custom review extensions, building the cached list on the first call. For
	 * example, names "beta" and "Alpha" come back as Alpha then beta, because the Collator
	 * compares letters before case.
	 */
	public List getReviewExtensions() {
		if( reviewExtensions == null ) {
			reviewExtensions = new ArrayList<ExtensionPoint>();
			
			// Copies the SDO list element by element into a typed ArrayList, so the sort below
			// reorders only this copy.
			IRepositoryAccess repos = IRepositoryAccess.FACTORY.getInstance();
			RAMDataRoot root = repos.getExtensionPoints(ExtensionPointKind.CUSTOM_REVIEW_LITERAL);
			Iterator itr = root.getExtensionPoints().iterator();
			while( itr.hasNext() ) {
				reviewExtensions.add( (ExtensionPoint) itr.next() );
			}
			// The Collator is built once per sort in the instance initializer rather than once per
			// comparison, and it uses the page locale so the ordering follows the user's language.
			Collections.sort(reviewExtensions, new Comparator() {
				private Collator collator;
				{
					collator = Collator.getInstance(getLocale());
				}
				public int compare(Object o1, Object o2) {
					return collator.compare( ((ExtensionPoint) o1).getName(), ((ExtensionPoint) o2).getName());
				}
			});
		}
		return reviewExtensions;
	}
	/**
	 * Calls the getter, so the lazy load runs if needed and the count matches the cached list.
	 */
	public int getReviewExtensionsCount() {
		return getReviewExtensions().size();
	}
	
	/**
	 * Same loading and ordering as getReviewExtensions, but for the policy governor kind, kept in
	 * its own cache.
	 */
	public List getPolicyExtensions() {
		if( policyExtensions == null ) {
			policyExtensions = new ArrayList<ExtensionPoint>();
			
			IRepositoryAccess repos = IRepositoryAccess.FACTORY.getInstance();
			RAMDataRoot root = repos.getExtensionPoints(ExtensionPointKind.POLICY_GOVERNOR_LITERAL);
			Iterator itr = root.getExtensionPoints().iterator();
			while( itr.hasNext() ) {
				policyExtensions.add( (ExtensionPoint) itr.next() );
			}
			Collections.sort(policyExtensions, new Comparator() {
				private Collator collator;
				{
					collator = Collator.getInstance(getLocale());
				}
				public int compare(Object o1, Object o2) {
					return collator.compare( ((ExtensionPoint) o1).getName(), ((ExtensionPoint) o2).getName());
				}
			});
		}
		return policyExtensions;
	}
	public int getPolicyExtensionsCount() {
		return getPolicyExtensions().size();
	}
	
	/**
	 * Registers a new extension from the bound class name, type and optional uploaded archive. The
	 * upload is resolved first, then createExtensionPoint runs with a null third argument. Known
	 * extension failures become page messages and the method still reaches its final return.
	 * Anything else, including upload validation errors, lands in the outer Throwable handler. On
	 * every path the stream is closed and the temporary file deleted.
	 */
	public String doCreateExtension() {
		String fileName = null; 
		InputStream uploadedContent = null;
		File uploadedFile = null;
		
		try {
		    // Anything other than a ContentElement, such as no chosen file, skips the upload
		    // block, so fileName and uploadedContent stay null for the create call.
		    Object localValue = getExtensionFile().getLocalValue(); 

		    if (localValue instanceof ContentElement) { 
		        ContentElement ce= (ContentElement) localValue; 
		        String value = ce.getContentValueAsString();
		        // The string form of the content is treated as a path to the temporary file the
		        // upload was spooled to, when such a file exists.
		        uploadedFile = new File(value);
		        if (uploadedFile.exists()) {
		            // A named upload whose spooled file is empty is rejected. Example: a zero-byte
		            // upload named lib.jar throws RAMmessageException with the error_invalid_file
		            // text formatted with lib.jar, and the outer catch shows that as the detail.
		            if (getExtensionFile().getFilename() != null
		                        && uploadedFile.length() == 0 ) {
		                throw new RAMmessageException(MessageFormat.format(
		                            WebMessages.getString("error_invalid_file"), //$NON-NLS-1$
		                            getExtensionFile().getFilename()));
		            }
		            try {
		                // The stream opened here is closed in finally. A FileNotFoundException,
		                // for instance if the file vanished after the exists check, is rewrapped
		                // so it reaches the outer handler as a page message.
		                uploadedContent = new FileInputStream(uploadedFile);
		            } catch (FileNotFoundException e) {
		                throw new RAMmessageException(e.getLocalizedMessage());
		            }
		        }else {
			            // With no file on disk the content is held in memory; null or zero-length
			            // bytes are rejected the same way as an empty file.
			            byte[] contentValueBytes = ce.getContentValue();
			            if (contentValueBytes != null  && contentValueBytes.length > 0) {
			                uploadedContent = new ByteArrayInputStream(contentValueBytes);
			            }else {
			                throw new RAMmessageException(MessageFormat.format(
			                            WebMessages.getString("error_invalid_file"), //$NON-NLS-1$
			                            getExtensionFile().getFilename()));
			            }
			        }
			        // The name is normalized only when an upload was present, and it travels with
			        // the stream to the extension manager.
			        fileName = Utilities
			                    .normalizeFilename(getExtensionFile().getFilename());
		    }
		    
		    try {
				// uploadedContent may be null here when nothing was uploaded; the kind comes from
				// the bound integer.
				ExtensionManager.getInstance().createExtensionPoint(getRAMUser(), getLocale(), null, getExtensionClassName(), ExtensionPointKind.get(getExtensionType()), fileName, uploadedContent);
			} catch ( InstantiationException e ) {
				// Each handler below builds one error message. Its summary is chosen by kind and
				// carries the class name; its detail is the exception text or a fixed text. The
				// handler logs the failure and adds the message globally, with no client id.
				FacesMessage msg = new FacesMessage();	
				if( getExtensionType() == 0 ) {
					msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_137"), getExtensionClassName()));
					logger.error("Error setting external custom review classes",e);
				} else if( getExtensionType() == 1 ) {
					msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_144"), getExtensionClassName()));
					logger.error("Error setting external policy governor classes",e);
				}
				msg.setDetail(e.getLocalizedMessage());
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				facesContext.addMessage(null, msg);
			} catch ( IllegalAccessException e ) {
				FacesMessage msg = new FacesMessage();	
				if( getExtensionType() == 0 ) {
					msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_137"), getExtensionClassName()));
					logger.error("Error setting external custom review classes",e);
				} else if( getExtensionType() == 1 ) {
					msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_144"), getExtensionClassName()));
					logger.error("Error setting external policy governor classes",e);
				}
				msg.setDetail(e.getLocalizedMessage());
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				facesContext.addMessage(null, msg);
			} catch (ClassNotFoundException e) {
				FacesMessage msg = new FacesMessage();	
				if( getExtensionType() == 0 ) {
					msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_137"), getExtensionClassName()));
					msg.setDetail(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_141"), getExtensionClassName()));
					logger.error("Error setting external custom review classes",e);
				} else if( getExtensionType() == 1 ) {
					msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_144"), getExtensionClassName()));
					msg.setDetail(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_146"), getExtensionClassName()));
					logger.error("Error setting external policy governor classes",e);
				}
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				facesContext.addMessage(null, msg);
			} catch (ClassCastException e) {
				FacesMessage msg = new FacesMessage();	
				if( getExtensionType() == 0 ) {
					msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_137"), getExtensionClassName()));
					msg.setDetail(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_138"), getExtensionClassName()));
					facesContext.addMessage("configurationForm:addReviewProcessClass", msg);
					logger.error("Error setting external custom review classes",e);
				} else if( getExtensionType() == 1 ) {
					msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_144"), getExtensionClassName()));
					msg.setDetail(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_145"), getExtensionClassName()));
					logger.error("Error setting external policy governor classes",e);
				}
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				facesContext.addMessage(null, msg);
			} catch (UnsupportedClassVersionError e) {
				FacesMessage msg = new FacesMessage();	
				if( getExtensionType() == 0 ) {
					msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_137"), getExtensionClassName()));
					logger.error("Error setting external custom review classes",e);
				} else if( getExtensionType() == 1 ) {
					msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_144"), getExtensionClassName()));
					logger.error("Error setting external policy governor classes",e);
				}
				msg.setDetail(e.getLocalizedMessage());
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				facesContext.addMessage(null, msg);
			} catch (IRepositoryAccess.CollisionDetectedException e) {
				FacesMessage msg = new FacesMessage();	
				if( getExtensionType() == 0 ) {
					msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_137"), getExtensionClassName()));
					logger.error("Error setting external custom review classes",e);
				} else if( getExtensionType() == 1 ) {
					msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_144"), getExtensionClassName()));
					logger.error("Error setting external policy governor classes",e);
				}
				msg.setDetail(WebMessages.getString("admin_repository_configuration_bean_152"));
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				facesContext.addMessage(null, msg);
			}
		}catch (Throwable t) { 
			FacesMessage msg = new FacesMessage();	
			if( getExtensionType() == 0 ) {
				msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_137"), getExtensionClassName()));
				logger.error("Error setting external custom review classes",t);
			} else if( getExtensionType() == 1 ) {
				msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_144"), getExtensionClassName()));
				logger.error("Error setting external policy governor classes",t);
			}
			msg.setDetail(t.getLocalizedMessage());
			msg.setSeverity(FacesMessage.SEVERITY_ERROR);
			facesContext.addMessage(null, msg);
			return ""; 
		}finally {
		    // Runs on every path, including the early return above. A failure while closing is
		    // only logged, so it cannot replace the outcome.
		    if (uploadedContent != null) {
		        try {
		            uploadedContent.close();
		        } catch (IOException e) {
		           logger.error("Error closing content input stream: ", e); //$NON-NLS-1$
		        }
		        uploadedContent = null;
		    }
		    // Deletes the spooled temporary file. When the content came from memory, no file
		    // existed at that path and File.delete just returns false.
		    if (uploadedFile != null) {
		           uploadedFile.delete();
		           uploadedFile = null;
		    }
		}
		return "";
	}
	
	/**
	 * Replaces the uploaded content of the existing extension chosen by extensionUpdateID. The
	 * stored ExtensionPoint is loaded first so its type id and configuration can label errors. The
	 * upload is then resolved as in doCreateExtension and passed to updateExtensionPoint with the
	 * stored id.
	 */
	public String doUpdateExtension() {
		ExtensionPoint ep = null;
		try {
			IRepositoryAccess repos = IRepositoryAccess.FACTORY.getInstance();
	    	RAMDataRoot root = repos.getExtensionPoint(getExtensionUpdateID());
	    	// The lookup by id yields a root whose first element is taken as the wanted extension.
	    	ep = (ExtensionPoint) root.getExtensionPoints().get(0);
		}catch (IRepositoryAccess.ExtensionPointNotFoundException e) {
    		// A missing id stops the method here, before any upload is read, so the update file is
    		// neither opened nor deleted.
    		logger.error("Extension to delete not found: " + getExtensionUpdateID(), e ); //$NON-NLS-1$ 
    		FacesMessage msg = new FacesMessage();
    		msg.setSummary(WebMessages.getString("admin_repository_configuration_bean_153"));
    		msg.setSeverity(FacesMessage.SEVERITY_ERROR);
    		facesContext.addMessage(null, msg);
    		return "";
    	}
		String fileName = null; 
		InputStream uploadedContent = null;
		File uploadedFile = null;
		
		try {
		    Object localValue = getExtensionUpdateFile().getLocalValue(); 

		    // Same upload resolution as doCreateExtension, but reading the update upload
		    // component.
		    if (localValue instanceof ContentElement) { 
		        ContentElement ce= (ContentElement) localValue; 
		        String value = ce.getContentValueAsString();
		        uploadedFile = new File(value);
		        if (uploadedFile.exists()) {
		            if (getExtensionUpdateFile().getFilename() != null
		                        && uploadedFile.length() == 0 ) {
		                throw new RAMmessageException(MessageFormat.format(
		                            WebMessages.getString("error_invalid_file"), //$NON-NLS-1$
		                            getExtensionUpdateFile().getFilename()));
		            }
		            try {
		                uploadedContent = new FileInputStream(uploadedFile);
		            } catch (FileNotFoundException e) {
		                throw new RAMmessageException(e.getLocalizedMessage());
		            }
		        }else {
			        byte[] contentValueBytes = ce.getContentValue();
			        if (contentValueBytes != null  && contentValueBytes.length > 0) {
			                uploadedContent = new ByteArrayInputStream(contentValueBytes);
			        }else {
			                throw new RAMmessageException(MessageFormat.format(
			                            WebMessages.getString("error_invalid_file"), //$NON-NLS-1$
			                            getExtensionUpdateFile().getFilename()));
			        }
		        }
			    fileName = Utilities.normalizeFilename(getExtensionUpdateFile().getFilename());
		    }	    
		    try {
				// Messages here are chosen by the stored type id and show the stored configuration
				// rather than a class name typed on the page.
				ExtensionManager.getInstance().updateExtensionPoint(getRAMUser(), getLocale(), ep.getId(), fileName, uploadedContent);
			} catch ( InstantiationException e ) {
				FacesMessage msg = new FacesMessage();	
				// A type id of 0 selects the custom review texts and 1 the policy governor texts;
				// any other type id leaves the summary unset.
				if( ep.getTypeId() == 0 ) {
					msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_150"), ep.getConfiguration()));
					logger.error("Error setting external custom review classes",e);
				} else if( ep.getTypeId() == 1 ) {
					msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_151"), ep.getConfiguration()));
					logger.error("Error setting external policy governor classes",e);
				}
				msg.setDetail(e.getLocalizedMessage());
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				facesContext.addMessage(null, msg);
			} catch ( IllegalAccessException e ) {
				FacesMessage msg = new FacesMessage();	
				if( ep.getTypeId() == 0 ) {
					msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_150"), ep.getConfiguration()));
					logger.error("Error setting external custom review classes",e);
				} else if( ep.getTypeId() == 1 ) {
					msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_151"), ep.getConfiguration()));
					logger.error("Error setting external policy governor classes",e);
				}
				msg.setDetail(e.getLocalizedMessage());
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				facesContext.addMessage(null, msg);
			} catch (ClassNotFoundException e) {
				FacesMessage msg = new FacesMessage();	
				if( ep.getTypeId() == 0 ) {
					msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_150"), ep.getConfiguration()));
					msg.setDetail(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_141"), ep.getConfiguration()));
					logger.error("Error setting external custom review classes",e);
				} else if( ep.getTypeId() == 1 ) {
					msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_151"), ep.getConfiguration()));
					msg.setDetail(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_146"), ep.getConfiguration()));
					logger.error("Error setting external policy governor classes",e);
				}
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				facesContext.addMessage(null, msg);
			} catch (ClassCastException e) {
				FacesMessage msg = new FacesMessage();	
				if( ep.getTypeId() == 0 ) {
					msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_150"), ep.getConfiguration()));
					msg.setDetail(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_138"), ep.getConfiguration()));
					facesContext.addMessage("configurationForm:addReviewProcessClass", msg);
					logger.error("Error setting external custom review classes",e);
				} else if( ep.getTypeId() == 1 ) {
					msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_151"), ep.getConfiguration()));
					msg.setDetail(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_145"), ep.getConfiguration()));
					logger.error("Error setting external policy governor classes",e);
				}
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				facesContext.addMessage(null, msg);
			} catch (UnsupportedClassVersionError e) {
				FacesMessage msg = new FacesMessage();	
				if( ep.getTypeId() == 0 ) {
					msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_150"), ep.getConfiguration()));
					logger.error("Error setting external custom review classes",e);
				} else if( ep.getTypeId() == 1 ) {
					msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_151"), ep.getConfiguration()));
					logger.error("Error setting external policy governor classes",e);
				}
				msg.setDetail(e.getLocalizedMessage());
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				facesContext.addMessage(null, msg);
			} catch (IRepositoryAccess.CollisionDetectedException e) {
				FacesMessage msg = new FacesMessage();	
				if( ep.getTypeId() == 0 ) {
					msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_150"), ep.getConfiguration()));
					logger.error("Error setting external custom review classes",e);
				} else if( ep.getTypeId() == 1 ) {
					msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_151"), ep.getConfiguration()));
					logger.error("Error setting external policy governor classes",e);
				}
				msg.setDetail(WebMessages.getString("admin_repository_configuration_bean_152"));
				msg.setSeverity(FacesMessage.SEVERITY_ERROR);
				facesContext.addMessage(null, msg);
			}
		}catch (Exception e) {
			FacesMessage msg = new FacesMessage();	
			if( ep.getTypeId() == 0 ) {
				msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_150"), ep.getConfiguration()));
				logger.error("Error setting external custom review classes",e);
			} else if( ep.getTypeId() == 1 ) {
				msg.setSummary(MessageFormat.format(WebMessages.getString("admin_repository_configuration_bean_151"), ep.getConfiguration()));
				logger.error("Error setting external policy governor classes",e);
			}
			msg.setDetail(e.getLocalizedMessage());
			msg.setSeverity(FacesMessage.SEVERITY_ERROR);
			facesContext.addMessage(null, msg);
			return ""; 
		}finally {
			// Same cleanup as in doCreateExtension: close the stream, then delete any spooled
			// file.
			if (uploadedContent != null) {
		        try {
		            uploadedContent.close();
		        } catch (IOException e) {
		           logger.error("Error closing content input stream: ", e); //$NON-NLS-1$
		        }
		        uploadedContent = null;
		    }
		    if (uploadedFile != null) {
		           uploadedFile.delete();
		           uploadedFile = null;
		    }
		}
		return "";
	}
	
	/**
	 * Removes the extension whose id the page bound into extensionDeleteID. A missing id or a
	 * collision is reported as a page message; no other exception is caught here.
	 */
	public String doDeleteExtension() {
		try {
			ExtensionManager.getInstance().deleteExtensionPoint(getRAMUser(), getExtensionDeleteID());
    	}catch (IRepositoryAccess.ExtensionPointNotFoundException e) {
    		logger.error("Extension to delete not found: " + getExtensionDeleteID(), e ); //$NON-NLS-1$ 
    		FacesMessage msg = new FacesMessage();
    		msg.setSummary(WebMessages.getString("admin_repository_configuration_bean_153"));
    		msg.setSeverity(FacesMessage.SEVERITY_ERROR);
    		facesContext.addMessage(null, msg);
    	} catch (IRepositoryAccess.CollisionDetectedException e) {
    		// Logged without the exception object, unlike the not-found case.
    		logger.error("Collision deleting extension: " + getExtensionDeleteID()); //$NON-NLS-1$ 
    		FacesMessage msg = new FacesMessage();
    		msg.setSummary(WebMessages.getString("admin_repository_configuration_bean_152"));
    		msg.setSeverity(FacesMessage.SEVERITY_ERROR);
    		facesContext.addMessage(null, msg);
    	}
		return "";
	}
	
	public String getExtensionClassName() {
		return extensionClassName;
	}
	public void setExtensionClassName(String extensionClassName) {
		// Surrounding whitespace is removed before the name is stored; a null value throws
		// NullPointerException from trim.
		this.extensionClassName = extensionClassName.trim();
	}
	
	public HtmlFileupload getExtensionFile() {
		return extensionFile;
	}
	public void setExtensionFile(HtmlFileupload extensionFile) {
		this.extensionFile = extensionFile;
	}
	
	public HtmlFileupload getExtensionUpdateFile() {
		return extensionUpdateFile;
	}
	public void setExtensionUpdateFile(HtmlFileupload extensionUpdateFile) {
		this.extensionUpdateFile = extensionUpdateFile;
	}
	
	public int getExtensionUpdateID() {
		return extensionUpdateID;
	}
	public void setExtensionUpdateID(int extensionUpdateID) {
		this.extensionUpdateID = extensionUpdateID;
		
	}
	public int getExtensionDeleteID() {
		return extensionDeleteID;
	}
	public void setExtensionDeleteID(int extensionDeleteID) {
		this.extensionDeleteID = extensionDeleteID;
	}
	
	public int getExtensionType() {
		return extensionType;
	}
	public void setExtensionType(int extensionType) {
		this.extensionType = extensionType;
	}
	
	public String getDefaultPolicyName() {
		return defaultPolicyName;
	}
	
	/**
	 * Downloads the archive stored for the extension whose id arrives in the request parameter
	 * ceid. Example: ceid=7 loads extension 7. If it has an extension asset id, that asset is
	 * fetched and streamed under the asset's name through DownloadRelated. An extension with no
	 * asset id produces neither a download nor a message.
	 */
	public String doExport() {
		String id = (String)UIRequest.getParameter("ceid");
		// A missing or empty parameter takes the else branch and is reported as not found.
		if ( id != null && id.length() > 0 ){
			ExtensionPoint ep = null;
			try {
				IRepositoryAccess repos = IRepositoryAccess.FACTORY.getInstance();
		    	// The parameter is parsed as a decimal int before the lookup.
		    	RAMDataRoot root = repos.getExtensionPoint(Integer.parseInt(id));
		    	ep = (ExtensionPoint) root.getExtensionPoints().get(0);
		    	if ( ep.getExtAssetID() != null ){
		    		// The asset is read as the current user, and its name becomes the download
		    		// file name.
		    		IAsset extensionAsset = AssetManager.getInstance().getAsset(getRAMUser(), ep.getExtAssetID().intValue()); 
		    		String fileName = extensionAsset.getName();
		    		if (extensionAsset != null){
		    			DownloadRelated dr = new DownloadRelated();
		    			dr.downloadAction(extensionAsset,fileName);
		    		}
		    	}
			}catch (IRepositoryAccess.ExtensionPointNotFoundException e) {
	    		logger.error("Extension to download not found: " + id, e ); //$NON-NLS-1$ 
	    		FacesMessage msg = new FacesMessage();
	    		msg.setSummary(WebMessages.getString("admin_repository_configuration_bean_153"));
	    		msg.setSeverity(FacesMessage.SEVERITY_ERROR);
	    		facesContext.addMessage(null, msg);
	    	}catch (IRepositoryAccess.AssetNotFoundException e) {
	    		// ep is already set when this handler runs, because the asset lookup happens only
	    		// after the extension was found.
	    		logger.error("Extension Asset to download not found: " + ep.getName(), e ); //$NON-NLS-1$ 
	    		FacesMessage msg = new FacesMessage();
	    		msg.setSummary(WebMessages.getString("admin_repository_configuration_bean_153"));
	    		msg.setSeverity(FacesMessage.SEVERITY_ERROR);
	    		facesContext.addMessage(null, msg);
	    	} 
		} else {
			// No extension id was given in the request
			logger.error("Extension to download not found: " + id); //$NON-NLS-1$ 
    		// Same not-found summary as when the lookup by id fails.
    		FacesMessage msg = new FacesMessage();
    		msg.setSummary(WebMessages.getString("admin_repository_configuration_bean_153"));
    		msg.setSeverity(FacesMessage.SEVERITY_ERROR);
    		facesContext.addMessage(null, msg);
		}
		return "";
	}
	
}
