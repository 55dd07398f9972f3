package com.ibm.ram.repository.web.jsf.components;

import com.ibm.faces.component.UIColumnEx;
import com.ibm.faces.component.html.HtmlAjaxRefreshSubmit;
import com.ibm.faces.component.html.HtmlBehavior;
import com.ibm.faces.component.html.HtmlBehaviorKeyPress;
import com.ibm.faces.component.html.HtmlCommandExButton;
import com.ibm.faces.component.html.HtmlDataTableEx;
import com.ibm.faces.component.html.HtmlGraphicImageEx;
import com.ibm.faces.component.html.HtmlInputHelperDatePicker;
import com.ibm.faces.component.html.HtmlInputHelperSpinner;
import com.ibm.faces.component.html.HtmlInputRowSelect;
import com.ibm.faces.component.html.HtmlPanelDialog;
import com.ibm.faces.component.html.HtmlRequestLink;
import com.ibm.faces.converter.DateTimeConverterExICU;
import com.ibm.faces.converter.NumberConverterEx;
import com.ibm.faces.renderkit.html_extended.Utils;
import com.ibm.faces.util.TagUtil;
import com.ibm.icu.util.GregorianCalendar;
import com.ibm.ram.common.emf.Attribute;
import com.ibm.ram.common.emf.AttributeRestricted;
import com.ibm.ram.common.emf.AttributeUnrestricted;
import com.ibm.ram.common.util.AttributeConstants;
import com.ibm.ram.common.util.ClosableIterator;
import com.ibm.ram.common.util.ManifestAccessor;
import com.ibm.ram.common.util.ManifestBuilder;
import com.ibm.ram.common.util.UtilitiesCommon;
import com.ibm.ram.defaultprofile.DefaultprofileFactory;
import com.ibm.ram.defaultprofile.NodeDescriptor;
import com.ibm.ram.repository.core.AssetTypeManager;
import com.ibm.ram.repository.security.CustomUserInformationFactory;
import com.ibm.ram.repository.security.CustomUserInformationManager;
import com.ibm.ram.repository.security.IUser;
import com.ibm.ram.repository.security.IUserInformation;
import com.ibm.ram.repository.security.SearchUserResultEntry;
import com.ibm.ram.repository.security.UserResultEntry;
import com.ibm.ram.repository.security.UserSynchronizeWarningException;
import com.ibm.ram.repository.util.EncodingUtilities;
import com.ibm.ram.repository.web.AttributeUtil;
import com.ibm.ram.repository.web.RAMImageRegistry;
import com.ibm.ram.repository.web.RAMmessageException;
import com.ibm.ram.repository.web.bundles.WebMessages;
import com.ibm.ram.repository.web.jsf.converters.NodeDescriptorConverter;
import com.ibm.ram.repository.web.security.Login;
import com.ibm.ram.repository.web.users.UserSearchUtilities;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.NamingContainer;
import javax.faces.component.UIColumn;
import javax.faces.component.UIComponent;
import javax.faces.component.UIInput;
import javax.faces.component.UISelectItems;
import javax.faces.component.html.HtmlDataTable;
import javax.faces.component.html.HtmlGraphicImage;
import javax.faces.component.html.HtmlInputHidden;
import javax.faces.component.html.HtmlInputText;
import javax.faces.component.html.HtmlOutputLabel;
import javax.faces.component.html.HtmlOutputText;
import javax.faces.component.html.HtmlPanelGrid;
import javax.faces.component.html.HtmlPanelGroup;
import javax.faces.component.html.HtmlSelectBooleanCheckbox;
import javax.faces.component.html.HtmlSelectManyListbox;
import javax.faces.component.html.HtmlSelectOneMenu;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.el.ValueBinding;
import javax.faces.model.SelectItem;

import org.apache.log4j.Logger;

/**
 * A component used to display and input custom attributes. This component supports restricted and unrestricted
 * attributes, single and multi-value, as well as: <ul><li>Boolean attribute values</li> <li>Date attribute
 * values</li> <li>Number attribute values</li> <li>String attribute values</li> <li>URLs (as a link with title
 * text)</li> <li>Users (as a link to that user's profile)</li> </ul>
 */
public class UIAttributeInput extends UIInput implements NamingContainer {
	
	/**
	 * A display value paired with its index in the attribute's list of values.
	 */
	public static class AttributeValue implements java.io.Serializable {
		/**
		 * value is the text shown in a values-table row, which can be anchor markup for links and
		 * users, and index is that value's position in the attribute's own value list; the remove
		 * links post this index back, so it must stay the source-list position and not the row
		 * number after any filtering.
		 */
		private String value = null;
		private int index = -1;
		
		public AttributeValue(String value, int index){
			this.value = value;
			this.index = index;		
		}

		public int getIndex() {
			return index;
		}

		/**
		 * The values tables bind an HtmlOutputText to "#{value}", the whole row object, so this
		 * toString is what supplies the displayed text.
		 */
		public String toString() {
			return value;
		}
		
	}
	
	private static Logger logger = Logger.getLogger(UIAttributeInput.class);
	
	/**
	 * Names of the component attributes and value bindings that getType and getAttribute read:
	 * "type" selects the widget set and "value" must resolve to the attribute being edited.
	 */
	private static final String TYPE = "type";
	private static final String VALUE = "value";
	private static final String ASSET = "asset";
	private static final String DATE_STYLE_MEDIUM = "medium";
	/**
	 * Path appended after the request context path in getUserProfileLink, followed by the
	 * HTML-escaped uid.
	 */
	private static final String USER_DETAIL_LINK = "/secure/userDetail.faces?uid=";
	
	/**
	 * One converter instance serves the text menu and listbox and is also called directly in the
	 * decode methods to turn submitted option strings into NodeDescriptor objects.
	 */
	private Converter nodeDescConverter = new NodeDescriptorConverter();
	
	// used to make a blank selection on the single select lists.
	private NodeDescriptor dummyNodeDescriptor;
	
	/**
	 * Maps a type key to the ids of the top-level children created for that type; text has three
	 * keys (input, menu and listbox suffixes) so only the widget matching the attribute's
	 * restriction and multi-select flags is shown. It is saved and restored with the component
	 * state, so the lazily created sets stay registered across requests.
	 */
	private Map<String, String[]> componentMap = new HashMap<String, String[]>();
	
	/** 
	 * Stores the last search queries for each instance of this component
	 * (so that more than 1 instance will display correctly).
	 */
	private Map<String, String> searchQueries = new HashMap<String, String>();
	
	/**
	 * Keyed by the registry checkbox's client id; decodeUser records whether the box was ticked
	 * and encodeUser reads it back to restore the box and to choose the search scope, falling back
	 * to false when no entry exists.
	 */
	private Map<String, Boolean> searchLdapMap = new HashMap<String, Boolean>();
	
	/**
	 * Constructor.
	 */
	public UIAttributeInput() {
		super();
		// With no renderer type, JSF leaves rendering to this class's own encodeBegin,
		// encodeChildren and encodeEnd.
		setRendererType(null);
	}
	
	/**
	 * Creates the boolean menu and registers it under the boolean type key; the option values are
	 * the strings "unset", "true" and "false", which decodeBoolean maps back onto the attribute.
	 */
	private void createBooleanComponents() {
		HtmlSelectOneMenu menu = new HtmlSelectOneMenu();
		menu.setId(AttributeConstants.BOOLEAN + "_MENU");
		menu.setStyleClass("shortSelect");
		getChildren().add(menu);
		componentMap.put(AttributeConstants.BOOLEAN, new String[]{menu.getId()});
		
		UISelectItems selectItems = new UISelectItems();
		selectItems.setId(AttributeConstants.BOOLEAN + "_SELECT_ITEMS");
		List/*<SelectItem>*/ items = new ArrayList/*<SelectItem>*/();
		// The blank entry's value "unset" is recognised by decodeBoolean, which then stores null,
		// so choosing it clears the attribute instead of saving a string.
		items.add(new SelectItem("unset", ""));
		items.add(new SelectItem(Boolean.TRUE.toString(), WebMessages.getString("common_true")));
		items.add(new SelectItem(Boolean.FALSE.toString(), WebMessages.getString("common_false")));
		selectItems.setValue(items);
		menu.getChildren().add(selectItems);
	}
	
	/**
	 * The date field parses and formats with an ICU date converter whose style comes from
	 * getDateStyle ("medium" unless the page sets dateStyle); decodeDate uses this converter to
	 * parse, and encodeDate gives it a Date to format.
	 */
	private void createDateComponents() {
		HtmlInputText input = new HtmlInputText();
		input.setId(AttributeConstants.DATE + "_INPUT_TEXT");
		input.setStyleClass("dateField");
		getChildren().add(input);
		componentMap.put(AttributeConstants.DATE, new String[]{input.getId()});
		
		// The picker is a child of the input so it renders with the field and is hidden along with
		// it.
		HtmlInputHelperDatePicker helper = new HtmlInputHelperDatePicker();
		helper.setId(AttributeConstants.DATE + "_DATE_HELPER");
		input.getChildren().add(helper);
		
		DateTimeConverterExICU converter = new DateTimeConverterExICU();
		converter.setDateStyle(getDateStyle());
		converter.setCalendar(new GregorianCalendar());
		input.setConverter(converter);
	}
	
	/**
	 * Builds the link editor inside one AJAX-refreshed group: a modeless dialog for entering a URL
	 * and label, a table listing current links with a remove control per row, a hidden field that
	 * carries the row index to remove, and an "add link" control that opens the dialog. Pressing
	 * OK hides the dialog and refreshes the group, which submits the dialog fields so decodeLink
	 * can append the new anchor.
	 */
	private void createLinkComponents() {
		HtmlPanelGroup ajaxGroup = new HtmlPanelGroup();
		ajaxGroup.setId(AttributeConstants.LINK + "_AJAX_GROUP");
		getChildren().add(ajaxGroup);
		
		HtmlAjaxRefreshSubmit ajaxRefresh = new HtmlAjaxRefreshSubmit();
		ajaxRefresh.setId(AttributeConstants.LINK + "_AJAX_REFRESH");
		// The refresh targets the whole group, so one AJAX request re-renders the table, the add
		// controls and the dialog together.
		ajaxRefresh.setTarget(AttributeConstants.LINK + "_AJAX_GROUP");
		ajaxGroup.getChildren().add(ajaxRefresh);
		
		HtmlPanelDialog dialog = new HtmlPanelDialog();
		dialog.setId(AttributeConstants.LINK + "_DIALOG");
		dialog.setType("modeless");
		dialog.setAlign("center");
		dialog.setValign("middle");
		dialog.setStyleClass("panelDialog");
		dialog.setTitle(WebMessages.getString("dialog_title_add_link"));
		ajaxGroup.getChildren().add(dialog);
		
		HtmlPanelGrid mainPanel = new HtmlPanelGrid();
		// These dialog ids carry no type prefix; decodeLink looks up the URL and label fields by
		// these exact strings, so renaming them here requires the same change there.
		mainPanel.setId("linkDialog_mainPanel");
		mainPanel.setColumns(2);
		dialog.getChildren().add(mainPanel);
		
		HtmlOutputLabel urlLabel = new HtmlOutputLabel();
		urlLabel.setId("linkDialog_urlLabel");
		urlLabel.setValue(WebMessages.getString("option_url"));
		urlLabel.setFor("linkDialog_linkUrl");
		mainPanel.getChildren().add(urlLabel);
		
		HtmlInputText url = new HtmlInputText();
		url.setId("linkDialog_linkUrl");
		url.setStyleClass("shortField");
		// Immediate inputs convert and validate in the apply-request-values phase, so their local
		// values are already set when this component's decode runs, which is why decodeLink reads
		// getValue rather than the submitted value.
		url.setImmediate(true);
		mainPanel.getChildren().add(url);
		
		HtmlOutputLabel labelLabel = new HtmlOutputLabel();
		labelLabel.setId("linkDialog_labelLabel");
		labelLabel.setValue(WebMessages.getString("column_label"));
		labelLabel.setFor("linkDialog_linkLabel");
		mainPanel.getChildren().add(labelLabel);
		
		HtmlInputText label = new HtmlInputText();
		label.setId("linkDialog_linkLabel");
		label.setStyleClass("shortField");
		label.setImmediate(true);
		mainPanel.getChildren().add(label);
		
		HtmlPanelGroup buttonPanel = new HtmlPanelGroup();
		buttonPanel.setId("linkDialog_buttonPanel");
		buttonPanel.setStyleClass("dialogActionGroup");
		buttonPanel.setStyle("width: 100%");
		dialog.getChildren().add(buttonPanel);
		
		HtmlCommandExButton okButton = new HtmlCommandExButton();
		okButton.setId("linkDialog_okButton");
		okButton.setStyleClass("commandExButton");
		okButton.setIconDepressed("/theme/images/transparent.gif");
		okButton.setType("button");
		okButton.setValue(WebMessages.getString("button_ok"));
		buttonPanel.getChildren().add(okButton);
		
		// Id of the AJAX group; the OK and remove behaviors target it so their clicks trigger a
		// partial refresh of the whole link editor.
		String targetAction = AttributeConstants.LINK + "_AJAX_GROUP";
		HtmlBehavior okBehavior = new HtmlBehavior();
		okBehavior.setId(AttributeConstants.LINK + "_DIALOG_OK_BEHAVIOR");
		okBehavior.setEvent("onclick");
		// The actions apply in order: hide the dialog, fetch the group by AJAX (submitting the
		// dialog fields), then stop the normal click handling.
		okBehavior.setBehaviorAction("hide;get;stop");
		okBehavior.setTargetAction(AttributeConstants.LINK + "_DIALOG;" + targetAction);
		okButton.getChildren().add(okBehavior);
		
		HtmlCommandExButton cancelButton = new HtmlCommandExButton();
		cancelButton.setId("linkDialog_cancelButton");
		cancelButton.setStyleClass("commandExButton");
		cancelButton.setIconDepressed("/theme/images/transparent.gif");
		cancelButton.setType("button");
		cancelButton.setValue(WebMessages.getString("button_cancel"));
		buttonPanel.getChildren().add(cancelButton);
		
		HtmlBehavior cancelBehavior = new HtmlBehavior();
		cancelBehavior.setId("linkDialog_cancelBehavior");
		cancelBehavior.setEvent("onclick");
		// Cancel only hides the dialog and sends no request, so nothing reaches decodeLink.
		cancelBehavior.setBehaviorAction("hide;stop");
		cancelBehavior.setTargetAction(AttributeConstants.LINK + "_DIALOG");
		cancelButton.getChildren().add(cancelBehavior);
		
		HtmlDataTable dataTable = new HtmlDataTable();
		dataTable.setId(AttributeConstants.LINK + "_VALUES_TABLE");
		dataTable.setBorder(0);
		// Each row is bound as "value" to an AttributeValue; the link output uses "#{value}" and
		// encodeLink builds the remove behavior with "#{value.index}".
		dataTable.setVar("value");
		dataTable.setCellpadding("0px");
		dataTable.setCellspacing("0px");
		ajaxGroup.getChildren().add(dataTable);
		
		UIColumn column1 = new UIColumn();
		column1.setId(AttributeConstants.LINK + "_VALUE_COLUMN");
		dataTable.getChildren().add(column1);
		
		HtmlRequestLink removeUserLink = new HtmlRequestLink();
		removeUserLink.setId(AttributeConstants.LINK + "_REMOVE_LINK_LINK");
		column1.getChildren().add(removeUserLink);
		
		HtmlGraphicImageEx removeLinkImage = new HtmlGraphicImageEx();
		removeLinkImage.setId(AttributeConstants.LINK + "_REMOVE_LINK_IMAGE");
		removeLinkImage.setValue("/theme/images/icons/etool16/remove-link-user.gif");
		removeUserLink.getChildren().add(removeLinkImage);
		
		// encodeLink clears this field on each render and wires each row's remove behavior to fill
		// it with that row's index before the refresh; decodeLink then removes that position from
		// the attribute's values.
		HtmlInputHidden linkIdInput = new HtmlInputHidden();
		linkIdInput.setId(AttributeConstants.LINK + "_REMOVE_LINK_ID");
		ajaxGroup.getChildren().add(linkIdInput);
		
		HtmlBehavior removeLinkBehavior = new HtmlBehavior();
		removeLinkBehavior.setId(AttributeConstants.LINK + "_REMOVE_LINK_BEHAVIOR");
		removeLinkBehavior.setEvent("onclick");
		// Fetches the group by AJAX, so the hidden index set just before is submitted with it.
		removeLinkBehavior.setBehaviorAction("get;stop");
		removeLinkBehavior.setTargetAction(targetAction);
		removeUserLink.getChildren().add(removeLinkBehavior);

		HtmlOutputText link = new HtmlOutputText();
		link.setId(AttributeConstants.LINK + "_LINK");
		// Escaping is off because each row's text is anchor markup built in decodeLink and passed
		// through UIAttributeOutput.safeLink in encodeLink; the markup must reach the page
		// unescaped to render as a link.
		link.setEscape(false);
		link.setValueBinding(VALUE, TagUtil.getValueBinding("#{value}"));
		column1.getChildren().add(link);
		
		HtmlGraphicImageEx addLinkImage = new HtmlGraphicImageEx();
		addLinkImage.setId(AttributeConstants.LINK + "_ADD_LINK_IMAGE");
		addLinkImage.setValue("/theme/images/icons/etool16/add-link-user.gif");
		ajaxGroup.getChildren().add(addLinkImage);

		HtmlRequestLink addLinkLink = new HtmlRequestLink();
		addLinkLink.setId(AttributeConstants.LINK + "_ADD_LINK_LINK");
		addLinkLink.setValue(WebMessages.getString("button_add_link"));
		ajaxGroup.getChildren().add(addLinkLink);
		
		// No target is set here because the dialog's client id needs a FacesContext; encodeLink
		// points this "show" behavior at the dialog on every render.
		HtmlBehavior behavior = new HtmlBehavior();
		behavior.setId(AttributeConstants.LINK + "_BEHAVIOR");
		behavior.setEvent("onclick");
		behavior.setBehaviorAction("show;stop");
		addLinkLink.getChildren().add(behavior);		
		
		// Only the group id is registered; everything else is its descendant, so hiding the group
		// hides the whole link editor.
		componentMap.put(AttributeConstants.LINK, new String[]{ajaxGroup.getId()});
	}
	
	/**
	 * Same table-with-remove layout as the link editor, but with no dialog and no add controls, so
	 * existing self-defined values can only be shown and removed here.
	 */
	private void createSelfDefinedComponents() {		
		
		HtmlPanelGroup ajaxGroup = new HtmlPanelGroup();
		ajaxGroup.setId(AttributeConstants.SELF_DEFINED + "_AJAX_GROUP");
		getChildren().add(ajaxGroup);
		
		HtmlAjaxRefreshSubmit ajaxRefresh = new HtmlAjaxRefreshSubmit();
		ajaxRefresh.setId(AttributeConstants.SELF_DEFINED + "_AJAX_REFRESH");
		ajaxRefresh.setTarget(AttributeConstants.SELF_DEFINED + "_AJAX_GROUP");
		ajaxGroup.getChildren().add(ajaxRefresh);

		String targetAction = AttributeConstants.SELF_DEFINED + "_AJAX_GROUP";
		
		HtmlDataTable dataTable = new HtmlDataTable();
		dataTable.setId(AttributeConstants.SELF_DEFINED + "_VALUES_TABLE");
		dataTable.setBorder(0);
		dataTable.setVar("value");
		dataTable.setCellpadding("0px");
		dataTable.setCellspacing("0px");
		ajaxGroup.getChildren().add(dataTable);
		
		UIColumn column1 = new UIColumn();
		column1.setId(AttributeConstants.SELF_DEFINED + "_VALUE_COLUMN");
		dataTable.getChildren().add(column1);
		
		HtmlRequestLink removeUserLink = new HtmlRequestLink();
		removeUserLink.setId(AttributeConstants.SELF_DEFINED + "_REMOVE_LINK_LINK");
		column1.getChildren().add(removeUserLink);

		HtmlGraphicImageEx removeLinkImage = new HtmlGraphicImageEx();
		removeLinkImage.setId(AttributeConstants.SELF_DEFINED + "_REMOVE_LINK_IMAGE");
		removeLinkImage.setValue("/theme/images/icons/etool16/remove-link-user.gif");
		removeUserLink.getChildren().add(removeLinkImage);
		
		HtmlInputHidden linkIdInput = new HtmlInputHidden();
		linkIdInput.setId(AttributeConstants.SELF_DEFINED + "_REMOVE_LINK_ID");
		ajaxGroup.getChildren().add(linkIdInput);
		
		HtmlBehavior removeLinkBehavior = new HtmlBehavior();
		removeLinkBehavior.setId(AttributeConstants.SELF_DEFINED + "_REMOVE_LINK_BEHAVIOR");
		removeLinkBehavior.setEvent("onclick");
		removeLinkBehavior.setBehaviorAction("get;stop");
		removeLinkBehavior.setTargetAction(targetAction);
		removeUserLink.getChildren().add(removeLinkBehavior);

		HtmlOutputText link = new HtmlOutputText();
		link.setId(AttributeConstants.SELF_DEFINED + "_LINK");
		link.setEscape(false);
		link.setValueBinding(VALUE, TagUtil.getValueBinding("#{value}"));
		column1.getChildren().add(link);
		
		// Only the group id is registered, so setRenderedChildren shows or hides the entire
		// self-defined editor through it.
		componentMap.put(AttributeConstants.SELF_DEFINED, new String[]{ajaxGroup.getId()});
	}
	
	/**
	 * decodeNumber parses through the NumberConverterEx set here and stores the Number's string
	 * form; encodeNumber reads the stored string back with Double.valueOf.
	 */
	private void createNumberComponents() {
		HtmlInputText input = new HtmlInputText();
		input.setId(AttributeConstants.NUMBER + "_INPUT_TEXT");
		input.setStyleClass("shortField");
		getChildren().add(input);
		componentMap.put(AttributeConstants.NUMBER, new String[]{input.getId()});
		
		HtmlInputHelperSpinner helper = new HtmlInputHelperSpinner();
		helper.setId(AttributeConstants.NUMBER + "_NUMBER_HELPER");
		input.getChildren().add(helper);
		
		input.setConverter(new NumberConverterEx());
	}

	/**
	 * Adds nothing to the tree or to componentMap; for the resource type setRenderedChildren finds
	 * no matching key and hides every registered set, and encodeChildren finds no ids to encode.
	 */
	private void createResourceComponents() {
		
	}

	/**
	 * Creates all three text widgets together, so whichever of encodeInputText,
	 * encodeSelectOneMenu or encodeSelectManyListbox runs first builds the other two as well, and
	 * later lookups succeed without creating duplicates.
	 */
	private void createTextComponents() {
		HtmlInputText input = new HtmlInputText();
		input.setId(AttributeConstants.TEXT + "_INPUT_TEXT");
		input.setStyleClass("shortField");
		getChildren().add(input);
		// These suffixed keys are exactly what setRenderedChildren and encodeChildren derive from
		// the text type plus the attribute's restricted-values and many-select flags.
		componentMap.put(AttributeConstants.TEXT + "_INPUT_TEXT", new String[]{input.getId()});

		HtmlSelectOneMenu menu = new HtmlSelectOneMenu();
		menu.setId(AttributeConstants.TEXT + "_MENU");
		menu.setStyleClass("shortSelect");
		menu.setConverter(nodeDescConverter);
		getChildren().add(menu);
		componentMap.put(AttributeConstants.TEXT + "_MENU", new String[]{menu.getId()});
		
		HtmlSelectManyListbox listbox = new HtmlSelectManyListbox();
		listbox.setId(AttributeConstants.TEXT + "_LISTBOX");
		listbox.setSize(5);
		listbox.setStyleClass("shortSelect");
		listbox.setConverter(nodeDescConverter);
		getChildren().add(listbox);
		componentMap.put(AttributeConstants.TEXT + "_LISTBOX", new String[]{listbox.getId()});
	}
	
	/**
	 * Builds the user editor inside one AJAX group: a hidden flag telling updateModel whether OK
	 * was pressed, a modeless search dialog (query field, search button, optional registry
	 * checkbox, busy image, overflow message and a single-select results table), the OK and Cancel
	 * buttons, hidden fields for an added uid and for the row index to remove, a table of current
	 * users as profile links, and an "add user" control that opens the dialog.
	 */
	@SuppressWarnings("unchecked")
	private void createUserComponents() {
		HtmlPanelGroup ajaxGroup = new HtmlPanelGroup();
		ajaxGroup.setId(AttributeConstants.USER + "_AJAX_GROUP");
		getChildren().add(ajaxGroup);
		
		HtmlAjaxRefreshSubmit ajaxRefresh = new HtmlAjaxRefreshSubmit();
		ajaxRefresh.setId(AttributeConstants.USER + "_AJAX_REFRESH");
		ajaxRefresh.setTarget(AttributeConstants.USER + "_AJAX_GROUP");
		ajaxGroup.getChildren().add(ajaxRefresh);
		
		// encodeUser makes OK write "true" and Cancel write "false" into this field; updateModel
		// returns early unless it reads "true", then resets it so the same choice is not applied
		// twice.
		HtmlInputHidden submittedInput = new HtmlInputHidden();
		submittedInput.setId(AttributeConstants.USER + "_SUBMITTED_INPUT");
		ajaxGroup.getChildren().add(submittedInput);
		
		HtmlPanelDialog dialog = new HtmlPanelDialog();
		dialog.setId(AttributeConstants.USER + "_DIALOG");
		dialog.setType("modeless");
		dialog.setAlign("center");
		dialog.setValign("middle");
		dialog.setStyleClass("panelDialog userSearchDialog");
		dialog.setTitle(WebMessages.getString("dialogTitle_admin_users"));
		ajaxGroup.getChildren().add(dialog);
		
		HtmlPanelGroup group1 = new HtmlPanelGroup();
		group1.setId(AttributeConstants.USER + "_DIALOG_WIZARD");
		dialog.getChildren().add(group1);
		
		// The add-user behavior fetches this wizard group before showing the dialog, so the dialog
		// opens with freshly rendered contents.
		HtmlAjaxRefreshSubmit ajax = new HtmlAjaxRefreshSubmit();
		ajax.setId(AttributeConstants.USER + "_DIALOG_AJAX");
		group1.getChildren().add(ajax);				
		
		HtmlPanelGroup group2 = new HtmlPanelGroup();
		group2.setId(AttributeConstants.USER + "_DIALOG_GROUP2");
		group1.getChildren().add(group2);
		
		HtmlPanelGrid searchForm = new HtmlPanelGrid();
		searchForm.setId(AttributeConstants.USER + "_DIALOG_GRID1");
		searchForm.setStyleClass("searchForm");
		searchForm.setColumns(1);
		searchForm.setWidth("525");
		searchForm.setColumnClasses("searchInput");
		searchForm.setCellpadding("3");
		searchForm.setCellspacing("0");
		group2.getChildren().add(searchForm);
		
		UIColumn column = new UIColumn();
		column.setId(AttributeConstants.USER + "_DIALOG_GRID1_COLUMN");
		searchForm.getChildren().add(column);
		
		HtmlInputText searchText = new HtmlInputText();
		searchText.setId(AttributeConstants.USER + "_DIALOG_SEARCH_TEXT");
		searchText.setStyle("width: 250px; margin-right: 3px;");
		searchText.setTitle(WebMessages.getString("alt_search_user_input"));
		column.getChildren().add(searchText);
		
		// Pressing ENTER in the query field clicks the search button, giving the same AJAX search
		// as a mouse click.
		HtmlBehaviorKeyPress searchTextBehavior = new HtmlBehaviorKeyPress();
		searchTextBehavior.setId(AttributeConstants.USER + "_DIALOG_SEARCH_TEXT_BEHAVIOR");
		searchTextBehavior.setKey("ENTER");
		searchTextBehavior.setBehaviorAction("click");
		searchTextBehavior.setTargetAction(AttributeConstants.USER + "_DIALOG_SEARCH_BUTTON");
		searchText.getChildren().add(searchTextBehavior);
		
		HtmlCommandExButton searchButton = new HtmlCommandExButton();
		searchButton.setId(AttributeConstants.USER + "_DIALOG_SEARCH_BUTTON");
		searchButton.setValue(WebMessages.getString("button_search"));
		searchButton.setStyleClass("commandExButton");
		searchButton.setIconDepressed("/theme/images/transparent.gif");
		column.getChildren().add(searchButton);
		
		HtmlBehavior searchBehavior = new HtmlBehavior();
		searchBehavior.setId(AttributeConstants.USER + "_DIALOG_SEARCH_BEHAVIOR");
		searchBehavior.setEvent("onclick");
		// Before the AJAX fetch the page function startUserAnimation is called with the button;
		// the fetch targets group2, which holds the search form and the results, so the query is
		// submitted and the results re-rendered.
		searchBehavior.setOnActionFunction("startUserAnimation(this)");
		searchBehavior.setBehaviorAction("get;stop");
		searchBehavior.setTargetAction(AttributeConstants.USER + "_DIALOG_GROUP2");
		searchButton.getChildren().add(searchBehavior);
		
		HtmlPanelGroup searchLdapGroup = new HtmlPanelGroup();
		searchLdapGroup.setId(AttributeConstants.USER + "_DIALOG_SEARCH_LDAP_GROUP");
		searchLdapGroup.setStyle("margin-left: 10px;");
		column.getChildren().add(searchLdapGroup);
		
		// decodeUser records this box per client id, and encodeUser passes it to
		// UserSearchUtilities.searchSpecificUsers as the search-scope flag.
		HtmlSelectBooleanCheckbox ldapCheckbox = new HtmlSelectBooleanCheckbox();
		ldapCheckbox.setId(AttributeConstants.USER + "_DIALOG_SEARCH_LDAP");
		searchLdapGroup.getChildren().add(ldapCheckbox);
		
		HtmlOutputText ldapLabel = new HtmlOutputText();
		ldapLabel.setId(AttributeConstants.USER + "_DIALOG_SEARCH_LDAP_LABEL");
		ldapLabel.setValue(WebMessages.getString("dialog_admin_userRoles_registry"));
		searchLdapGroup.getChildren().add(ldapLabel);
		
		HtmlPanelGroup group3 = new HtmlPanelGroup();
		group3.setId(AttributeConstants.USER + "_DIALOG_GROUP3");
		group3.setStyle("display:block; margin-top: 5px;");
		group2.getChildren().add(group3);
		
		HtmlPanelGroup animationGroup = new HtmlPanelGroup();
		animationGroup.setId(AttributeConstants.USER + "_DIALOG_ANIMATION_GROUP");
		// Starts hidden with display:none; nothing in this class shows it again.
		animationGroup.setStyle("display:none; height: 300px; width: 525px; text-align:center;");
		group3.getChildren().add(animationGroup);
		
		HtmlGraphicImage animation = new HtmlGraphicImage();
		animation.setId(AttributeConstants.USER + "_DIALOG_ANIMATION");
		animation.setValue("/theme/images/icon_animated_busy.gif");
		animation.setStyle("margin-top:140px");
		animation.setAlt(WebMessages.getString("alt_loading_icon"));
		animationGroup.getChildren().add(animation);
		
		HtmlPanelGroup messagesGroup = new HtmlPanelGroup();
		messagesGroup.setId(AttributeConstants.USER + "_DIALOG_MESSAGE_GROUP");
		messagesGroup.setStyle("display:block;");
		// The rendered flag starts bound to the search dialog bean, but encodeUser also sets it
		// directly after each search to whether the result limit was hit.
		messagesGroup.setValueBinding("rendered", TagUtil.getValueBinding("#{pc_UserSearchDialog.maxResultsExceeded}"));
		group3.getChildren().add(messagesGroup);
		
		UIMessagesEx messages = new UIMessagesEx();
		messages.setId(AttributeConstants.USER + "_DIALOG_MESSAGES");
		messages.setSize("small");
		messages.setFor(AttributeConstants.USER + "_DIALOG_SEARCH_RESULTS_GROUP");
		messages.setValueBinding("messages", TagUtil.getValueBinding("#{pc_UserSearchDialog.resultsExceededMessage}"));
		messagesGroup.getChildren().add(messages);
		
		HtmlPanelGroup resultsGroup = new HtmlPanelGroup();
		resultsGroup.setId(AttributeConstants.USER + "_DIALOG_SEARCH_RESULTS_GROUP");
		resultsGroup.setStyle("display:block; height: 300px; overflow-y: auto; width: 525px; padding: 1px 0 0 1px;");
		group3.getChildren().add(resultsGroup);
		
		HtmlDataTableEx resultsTable = new HtmlDataTableEx();
		resultsTable.setId(AttributeConstants.USER + "_DIALOG_RESULTS_TABLE");
		resultsTable.setValue("#{pc_UserSearchDialog.userSearchResults}");
		resultsTable.setStyleClass("displayTable");
		resultsTable.setStyle("width: 499px;");
		resultsTable.setRowClasses("oddRow, evenRow");
		resultsTable.setBorder(0);
		resultsTable.setVar("user");
		// Sets the page size of the results table to 1000 rows.
		resultsTable.setRows(1000);
		resultsTable.setColumnClasses("selectColumn, noClass, noClass");
		resultsTable.setSummary(WebMessages.getString("alt_table_user_results"));

		// This empty array replaces the string set above; decodeUser empties the table again when
		// the query changes, encodeUser fills it with sorted results, and updateModel reads it
		// back to find the chosen user.
		resultsTable.setValue(new SearchUserResultEntry[0]);

		resultsGroup.getChildren().add(resultsTable);
		
		UIColumnEx selectionColumn = new UIColumnEx();
		selectionColumn.setId(AttributeConstants.USER + "_DIALOG_SELECTION_COLUMN");
		resultsTable.getChildren().add(selectionColumn);
		
		HtmlInputRowSelect resultCheckbox = new HtmlInputRowSelect();
		resultCheckbox.setId(AttributeConstants.USER + "_DIALOG_RESULT_CHECKBOX");
		// Only one row can be selected; updateModel uses just the first user returned by
		// UserSearchUtilities.getTargetUsers.
		resultCheckbox.setSelectOne(Boolean.TRUE.toString());
		resultCheckbox.setSrcSelected(RAMImageRegistry.getImagePath(19));
		resultCheckbox.setSrcUnselected(RAMImageRegistry.getImagePath(21));
		// Binds each row's selection to the result entry's selected property, so the choice is
		// stored on the entries in the table's value array.
		resultCheckbox.setValueBinding(VALUE, TagUtil.getValueBinding("#{user.selected}"));
		selectionColumn.getChildren().add(resultCheckbox);
		
		UIColumnEx nameColumn = new UIColumnEx();
		nameColumn.setId(AttributeConstants.USER + "_DIALOG_NAME_COLUMN");
		nameColumn.setWidth("50%");
		resultsTable.getChildren().add(nameColumn);
		
		HtmlOutputText nameHeader = new HtmlOutputText();
		nameHeader.setId(AttributeConstants.USER + "_DIALOG_NAME_HEADER");
		nameHeader.setValue(WebMessages.getString("column_name"));
		nameColumn.setHeader(nameHeader);
		
		HtmlOutputText name = new HtmlOutputText();
		name.setId(AttributeConstants.USER + "_DIALOG_USER_NAME");
		name.setValueBinding(VALUE, TagUtil.getValueBinding("#{user.userName}"));
		nameColumn.getChildren().add(name);
		
		UIColumnEx emailColumn = new UIColumnEx();
		emailColumn.setId(AttributeConstants.USER + "_DIALOG_EMAIL_COLUMN");
		emailColumn.setWidth("50%");
		resultsTable.getChildren().add(emailColumn);
		
		HtmlOutputText emailHeader = new HtmlOutputText();
		emailHeader.setId(AttributeConstants.USER + "_DIALOG_EMAIL_HEADER");
		emailHeader.setValue(WebMessages.getString("column_email"));
		emailColumn.setHeader(emailHeader);
		
		HtmlOutputText email = new HtmlOutputText();
		email.setId(AttributeConstants.USER + "_DIALOG_USER_EMAIL");
		email.setValueBinding(VALUE, TagUtil.getValueBinding("#{user.email}"));
		emailColumn.getChildren().add(email);
		
		HtmlPanelGroup actionGroup = new HtmlPanelGroup();
		actionGroup.setId(AttributeConstants.USER + "_DIALOG_ACTION_GROUP");
		actionGroup.setStyleClass("dialogActionGroup");
		dialog.getChildren().add(actionGroup);
		
		// Id of the user AJAX group; OK and the remove behavior refresh it, which submits the
		// hidden flag and index fields.
		String targetAction = AttributeConstants.USER + "_AJAX_GROUP";
		HtmlCommandExButton okButton = new HtmlCommandExButton();
		okButton.setId(AttributeConstants.USER + "_DIALOG_OK");
		okButton.setIconDepressed("/theme/images/transparent.gif");
		okButton.setStyleClass("commandExButton");
		okButton.setType("button");
		okButton.setValue(WebMessages.getString("button_ok"));
		actionGroup.getChildren().add(okButton);
		
		HtmlBehavior okBehavior = new HtmlBehavior();
		okBehavior.setId(AttributeConstants.USER + "_DIALOG_OK_BEHAVIOR");
		okBehavior.setEvent("onclick");
		// Hides the dialog, then refreshes the user group; because encodeUser's onclick sets the
		// submitted flag to "true" first, that refresh lets updateModel add the selected user.
		okBehavior.setBehaviorAction("hide;get;stop");
		okBehavior.setTargetAction(AttributeConstants.USER + "_DIALOG;" + targetAction);
		okButton.getChildren().add(okBehavior);
		
		HtmlCommandExButton cancelButton = new HtmlCommandExButton();
		cancelButton.setId(AttributeConstants.USER + "_DIALOG_CANCEL");
		cancelButton.setIconDepressed("/theme/images/transparent.gif");
		cancelButton.setStyleClass("commandExButton");
		cancelButton.setType("button");
		cancelButton.setValue(WebMessages.getString("button_cancel"));
		actionGroup.getChildren().add(cancelButton);
		
		HtmlBehavior cancelBehavior = new HtmlBehavior();
		cancelBehavior.setId(AttributeConstants.USER + "_DIALOG_CANCEL_BEHAVIOR");
		cancelBehavior.setEvent("onclick");
		cancelBehavior.setBehaviorAction("hide;stop");
		cancelBehavior.setTargetAction(AttributeConstants.USER + "_DIALOG");
		cancelButton.getChildren().add(cancelBehavior);
		
		UIInfopop infopop = new UIInfopop();
		infopop.setId(AttributeConstants.USER + "_DIALOG_INFOPOP");
		// The help popup's contextId is set to an empty string.
		infopop.getAttributes().put("contextId", "");
		group1.getChildren().add(infopop);
		
		// updateModel writes the newly added uid here; on the next decode, decodeUser adds any
		// submitted uid to the values if it is absent and then clears the field.
		HtmlInputHidden currentUserUidInput = new HtmlInputHidden();
		currentUserUidInput.setId(AttributeConstants.USER + "_USER_ID");
		ajaxGroup.getChildren().add(currentUserUidInput);
		
		HtmlDataTable dataTable = new HtmlDataTable();
		dataTable.setId(AttributeConstants.USER + "_VALUES_TABLE");
		dataTable.setBorder(0);
		dataTable.setVar("value");
		dataTable.setCellpadding("0px");
		dataTable.setCellspacing("0px");
		ajaxGroup.getChildren().add(dataTable);
		
		UIColumn column1 = new UIColumn();
		column1.setId(AttributeConstants.USER + "_VALUE_COLUMN");
		dataTable.getChildren().add(column1);
		
		HtmlRequestLink removeUserLink = new HtmlRequestLink();
		removeUserLink.setId(AttributeConstants.USER + "_REMOVE_USER_LINK");
		column1.getChildren().add(removeUserLink);

		HtmlGraphicImageEx removeUserImage = new HtmlGraphicImageEx();
		removeUserImage.setId(AttributeConstants.USER + "_REMOVE_USER_IMAGE");
		removeUserImage.setValue("/theme/images/icons/etool16/remove-link-user.gif");
		removeUserLink.getChildren().add(removeUserImage);
		
		// Filled with a row index by the remove behavior that encodeUser wires up; decodeUser
		// removes that position from the attribute's values.
		HtmlInputHidden userIdInput = new HtmlInputHidden();
		userIdInput.setId(AttributeConstants.USER + "_REMOVE_USER_ID");
		ajaxGroup.getChildren().add(userIdInput);
		
		HtmlBehavior removeUserBehavior = new HtmlBehavior();
		removeUserBehavior.setId(AttributeConstants.USER + "_REMOVE_USER_BEHAVIOR");
		removeUserBehavior.setEvent("onclick");
		removeUserBehavior.setBehaviorAction("get;stop");
		removeUserBehavior.setTargetAction(targetAction);
		removeUserLink.getChildren().add(removeUserBehavior);

		HtmlOutputText userLink = new HtmlOutputText();
		userLink.setId(AttributeConstants.USER + "_USER_LINK");
		userLink.setEscape(false);
		// Row text is the profile-link markup from getUserProfileLink, where uid and name are
		// HTML-escaped, so escaping is turned off here.
		userLink.setValueBinding(VALUE, TagUtil.getValueBinding("#{value}"));
		column1.getChildren().add(userLink);
			
		HtmlGraphicImageEx addUserImage = new HtmlGraphicImageEx();
		addUserImage.setId(AttributeConstants.USER + "_ADD_USER_IMAGE");
		addUserImage.setValue("/theme/images/icons/etool16/add-link-user.gif");
		ajaxGroup.getChildren().add(addUserImage);

		HtmlRequestLink addUserLink = new HtmlRequestLink();
		addUserLink.setId(AttributeConstants.USER + "_ADD_USER_LINK");
		addUserLink.setValue(WebMessages.getString("button_add_user"));
		ajaxGroup.getChildren().add(addUserLink);
		
		HtmlBehavior addUserBehavior = new HtmlBehavior();
		addUserBehavior.setId(AttributeConstants.USER + "_ADD_USER_BEHAVIOR");
		addUserBehavior.setEvent("onclick");
		// Fetches the wizard group, then shows the dialog; encodeUser adds an action that first
		// blanks the query field, so decodeUser drops the stored query and the dialog opens with
		// no results.
		addUserBehavior.setBehaviorAction("get;show;stop");
		addUserBehavior.setTargetAction(AttributeConstants.USER + "_DIALOG_WIZARD;" + AttributeConstants.USER + "_DIALOG");
		addUserLink.getChildren().add(addUserBehavior);		
		
		// Only the group id is registered; hiding it hides the dialog and the values table too.
		componentMap.put(AttributeConstants.USER, new String[]{ajaxGroup.getId()});
	}
	
	/**
	 * Adds no components and no componentMap key, so for the XML type every registered set is
	 * hidden and nothing is encoded.
	 */
	private void createXMLComponents() {
		
	}
	
	/**
	 * Sets each registered widget set rendered only when its key equals the resolved type. A null
	 * type instead renders every direct child. For text, the type is first refined by the
	 * attribute's flags: restricted and not many-select gives the "_MENU" key, so the menu shows
	 * while the text field, the listbox and every other type's set are hidden.
	 */
	private void setRenderedChildren(String type, ManifestAccessor.CustomAttribute attr) {
		if(type == null) {
			for(Object obj: getChildren()) {
				if(obj instanceof UIComponent) {
					((UIComponent)obj).setRendered(true);
				}
			}
			return;
		}
		
		// When attr is null the text type keeps its bare key, which matches none of the three text
		// keys, so no text widget is shown.
		if(AttributeConstants.TEXT.equals(type) && attr != null) {
			if(attr.isRestrictedValues()) {
				if(attr.isManySelect()) {
					type = type + "_LISTBOX";
				}
				else {
					type = type + "_MENU";
				}
			}
			else {
				type = type + "_INPUT_TEXT";
			}
		}
		for(String key : componentMap.keySet()) {
			String[] compIds = (String[])componentMap.get(key);
			boolean rendered = key.equals(type);
			for(String compId : compIds) {
				// Lookups are relative to this naming container; ids of sets not yet created
				// return null and are skipped.
				UIComponent comp = findComponent(compId);
				if(comp != null) {
					comp.setRendered(rendered);
				}
			}					
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.faces.component.UIInput#decode(javax.faces.context.FacesContext)
	 */
	public void decode(FacesContext context) {
		// Decodes only when an attribute is bound and the current user may edit it, so read-only
		// views never change the model. Each type's decoder writes into attr directly; because
		// children decode before this method runs, immediate children already hold converted
		// values here while the others still hold raw submitted strings.
		ManifestBuilder.CustomAttributeUpdate attr = this.getAttribute();
		
		// for updating the submitted values
		if(attr != null && attr.isEditable(getCurrentUser(context).getUid())) {
			String type = getType();
			// Marks the children first so hidden sets match what processDecodes saw before the
			// type-specific decoder runs.
			setRenderedChildren(type, attr);
			if(AttributeConstants.BOOLEAN.equals(type)) {
				decodeBoolean(context, attr);
			}
			else if(AttributeConstants.DATE.equals(type)) {
				decodeDate(context, attr);
			}
			else if(AttributeConstants.LINK.equals(type)) {
				decodeLink(context, attr);
			}
			else if(AttributeConstants.NUMBER.equals(type)) {
				decodeNumber(context, attr);
			}
			else if(AttributeConstants.RESOURCE.equals(type)) {
				decodeResource(context, attr);
			}
			else if(AttributeConstants.TEXT.equals(type)) {
				decodeText(context, attr);
			}
			else if(AttributeConstants.USER.equals(type)) {
				decodeUser(context, attr);
			}
			else if(AttributeConstants.XML.equals(type)) {
				decodeXML(context, attr);
			}
			else if(AttributeConstants.SELF_DEFINED.equals(type)) {
				decodeSelfDefinedAttribute(context, attr);
			}
		}
	}
	
	/**
	 * Stores "true" or "false" as the unrestricted value; a null, empty or "unset" submission
	 * stores null, which clears the attribute.
	 */
	private void decodeBoolean(FacesContext context, ManifestBuilder.CustomAttributeUpdate attr) {
		HtmlSelectOneMenu menu = (HtmlSelectOneMenu)this.findComponent(AttributeConstants.BOOLEAN + "_MENU");
		if(menu != null) {
			String value = (String)menu.getSubmittedValue();
			if(value != null && value.length() > 0 && ! "unset".equals(value)) {
				attr.setUnrestrictedAttributeValue(value);
			}
			else {
				attr.setUnrestrictedAttributeValue(null);
			}
		}
		
	}
	
	/**
	 * Parses the text with the field's converter and stores the date as epoch milliseconds in
	 * decimal, e.g. a Date whose getTime is 86400000 is stored as "86400000". A converter failure
	 * becomes a RAMmessageException carrying the submitted text, and empty input or a null parse
	 * result stores null.
	 */
	private void decodeDate(FacesContext context, ManifestBuilder.CustomAttributeUpdate attr) {
		HtmlInputText input = (HtmlInputText)this.findComponent(AttributeConstants.DATE + "_INPUT_TEXT");
		if(input != null) {
			String value = (String)input.getSubmittedValue();
			if(value != null && value.length() > 0) {
				try {
					Date date = (Date)input.getConverter().getAsObject(context, input, value);
					if(date != null) {
						attr.setUnrestrictedAttributeValue(Long.toString(date.getTime()));
					}
					else {
						attr.setUnrestrictedAttributeValue(null);
					}
				}
				catch(Exception e) {
					throw new RAMmessageException(MessageFormat.format(WebMessages.getString("error_parse_date"), value));
				}
			}
			else {
				attr.setUnrestrictedAttributeValue(null);
			}
		}
		
	}
	
	/**
	 * Reads the raw submitted string, passes it through EncodingUtilities.cleanXSS, and stores the
	 * result as the single unrestricted value.
	 */
	private void decodeInputText(FacesContext context, ManifestBuilder.CustomAttributeUpdate attr) {
		HtmlInputText input = (HtmlInputText)this.findComponent(AttributeConstants.TEXT + "_INPUT_TEXT");
		if(input != null) {
			String value = (String)input.getSubmittedValue();
			value = EncodingUtilities.cleanXSS(value);
			attr.setUnrestrictedAttributeValue(value);
		}
	}
	
	/**
	 * Appends a link when the dialog supplied a URL, then removes a link when the hidden index
	 * field holds one; both changes can happen in the same request.
	 */
	private void decodeLink(FacesContext context, ManifestBuilder.CustomAttributeUpdate attr) {
		HtmlInputText urlInput = (HtmlInputText)this.findComponent("linkDialog_linkUrl");
		HtmlInputText labelInput = (HtmlInputText)this.findComponent("linkDialog_linkLabel");
		if(urlInput != null && labelInput != null) {
			// getValue is used because these fields are immediate and converted during their own
			// decode, which JSF runs before this component's decode.
			String url = (String)urlInput.getValue();
			String label = (String)labelInput.getValue();
			// A blank label falls back to the URL, so a URL-only entry shows the URL as its link
			// text.
			if(label == null || label.length() == 0) {
				label = url;
			}
			// No URL means no link is added, whatever label was typed.
			if(url != null && url.length() > 0) {
				label = EncodingUtilities.cleanXSS(label);
				url = EncodingUtilities.cleanXSS(url);
				attr.getUnrestrictedAttributeValues().add("<a href=\"" + url + "\" target=\"_blank\">" + label + "</a>");
				// Clearing both the submitted and local values empties the dialog for the next use
				// and stops the same link from being appended again on the next AJAX refresh.
				urlInput.setSubmittedValue(null);
				urlInput.setValue(null);
				labelInput.setSubmittedValue(null);
				labelInput.setValue(null);
			}
		}
		
		// remove this particular link
		HtmlInputHidden removeLinkInput = (HtmlInputHidden) this.findComponent(AttributeConstants.LINK + "_REMOVE_LINK_ID");
		if(removeLinkInput != null) {
			String linkIndexToRemove = (String)removeLinkInput.getSubmittedValue();
			if(UtilitiesCommon.isEmptyString(linkIndexToRemove) == false) {
				// The index is a position in the unrestricted values list, taken from the row's
				// AttributeValue.getIndex by the remove behavior that encodeLink builds.
				int index = Integer.parseInt(linkIndexToRemove);
				attr.getUnrestrictedAttributeValues().remove(index);
			}
		}
	}
	
	/**
	 * Only removal applies to self-defined values: the hidden field carries the row index set by
	 * the behavior that encodeSelfDefinedAttribute wires up.
	 */
	private void decodeSelfDefinedAttribute(FacesContext context, ManifestBuilder.CustomAttributeUpdate attr) {
		HtmlInputHidden removeLinkInput = (HtmlInputHidden) this.findComponent(AttributeConstants.SELF_DEFINED + "_REMOVE_LINK_ID");
		if(removeLinkInput != null) {
			String linkIndexToRemove = (String)removeLinkInput.getSubmittedValue();
			if(UtilitiesCommon.isEmptyString(linkIndexToRemove) == false) {
				int index = Integer.parseInt(linkIndexToRemove);
				attr.getUnrestrictedAttributeValues().remove(index);
			}
		}
	}
	
	/**
	 * Converts the text with the field's NumberConverterEx and stores the Number's toString; a
	 * result that is not a Number, or empty input, stores null.
	 */
	private void decodeNumber(FacesContext context, ManifestBuilder.CustomAttributeUpdate attr) {
		HtmlInputText input = (HtmlInputText)this.findComponent(AttributeConstants.NUMBER + "_INPUT_TEXT");
		if(input != null) {
			String value = (String)input.getSubmittedValue();
			if(value != null && value.length() > 0) {
				Object obj = input.getConverter().getAsObject(context, input, value);
				if(obj != null && obj instanceof Number) {
					attr.setUnrestrictedAttributeValue(obj.toString());
				}
				else {
					attr.setUnrestrictedAttributeValue(null);
				}
			}
			else {
				attr.setUnrestrictedAttributeValue(null);
			}
		}
		
	}
	
	private void decodeResource(FacesContext context, ManifestBuilder.CustomAttributeUpdate attr) {
		
	}
	
	/**
	 * Rebuilds the options first so they match the attribute's valid values, then converts each
	 * submitted string to a NodeDescriptor and replaces the restricted values with that array. A
	 * null submission leaves the attribute's values unchanged.
	 */
	private void decodeSelectManyListbox(FacesContext context, ManifestBuilder.CustomAttributeUpdate attr) {
		HtmlSelectManyListbox listbox = (HtmlSelectManyListbox)this.findComponent(AttributeConstants.TEXT + "_LISTBOX");
		if(listbox != null) {
			populateSelectManyListbox(listbox, attr);
			String[] values = (String[])listbox.getSubmittedValue();
			if(values != null) {
				NodeDescriptor[] nodeDescriptors = new NodeDescriptor[values.length];
				for(int i=0; i< values.length; i++) {
					nodeDescriptors[i] = (NodeDescriptor)nodeDescConverter.getAsObject(context, listbox, values[i]);
				}
				attr.setRestrictedAttributeValues(nodeDescriptors);
			}
		}
		
	}
	
	/**
	 * Rebuilds the options, then maps the submitted string onto at most one restricted value; a
	 * null or empty submission, or a converter result that is not a NodeDescriptor, leaves the
	 * attribute unchanged.
	 */
	private void decodeSelectOneMenu(FacesContext context, ManifestBuilder.CustomAttributeUpdate attr) {
		HtmlSelectOneMenu menu = (HtmlSelectOneMenu)this.findComponent(AttributeConstants.TEXT + "_MENU");
		if(menu != null) {
			populateSelectOneMenu(menu, attr);
			String value = (String)menu.getSubmittedValue();
			if(value != null && value.length() > 0) {
				// A single space is taken as the blank first entry added by populateSelectOneMenu,
				// and clears the selection to an empty array.
				if(" ".equals(value)) {
					// dummy representation.
					attr.setRestrictedAttributeValues(new NodeDescriptor[]{/* nothing */});
				}
				else {
					Object obj = nodeDescConverter.getAsObject(context, menu, value);
					if(obj instanceof NodeDescriptor) {
						attr.setRestrictedAttributeValues(new NodeDescriptor[]{(NodeDescriptor)obj});
					}
				}
			}
		}
		
	}
	
	/**
	 * Follows the same restricted and many-select branches that setRenderedChildren uses to choose
	 * the visible text widget, so the decoder always reads the widget that was on the page.
	 */
	private void decodeText(FacesContext context, ManifestBuilder.CustomAttributeUpdate attr) {
		if(attr.isRestrictedValues()) {
			if(attr.isManySelect()) {
				decodeSelectManyListbox(context, attr); 
			}
			else {
				decodeSelectOneMenu(context, attr);
			}
		}
		else {
			decodeInputText(context, attr);
		}
	}
	
	/**
	 * Runs four steps in order: record or drop the search query, record the registry checkbox, add
	 * a uid from the hidden field, then remove a value by index.
	 */
	private void decodeUser(FacesContext context, ManifestBuilder.CustomAttributeUpdate attr) {
		HtmlInputText searchText = (HtmlInputText)this.findComponent(AttributeConstants.USER + "_DIALOG_SEARCH_TEXT");
		if(searchText != null) {
			String value = (String)searchText.getSubmittedValue();
			String clientId = getClientId(context);
			if(!UtilitiesCommon.isEmptyString(value)) {
				// Map.put returns the previous query; when it differs (e.g. "ab" before, "abc"
				// now) the results table is emptied so rows from the old search cannot be
				// selected.
				String oldValue = searchQueries.put(clientId, value);
				if(!UtilitiesCommon.objectsEqual(oldValue, value)) {
					HtmlDataTableEx resultsTable = (HtmlDataTableEx) this.findComponent(AttributeConstants.USER + "_DIALOG_RESULTS_TABLE");
					if(resultsTable != null) {
						resultsTable.setValue(new SearchUserResultEntry[0]);
					}						
				}
			}
			else {
				// An empty query removes this instance's entry, so encodeUser does not run a
				// search.
				searchQueries.remove(clientId);
			}
		}
		
		HtmlSelectBooleanCheckbox searchLdapCheckbox = (HtmlSelectBooleanCheckbox)this.findComponent(AttributeConstants.USER + "_DIALOG_SEARCH_LDAP");
		if(searchLdapCheckbox != null) {
			String value = (String)searchLdapCheckbox.getSubmittedValue();
			String clientId = searchLdapCheckbox.getClientId(context);
			// Boolean.valueOf gives true only for "true" ignoring case, so a null submission from
			// an unticked box records false.
			searchLdapMap.put(clientId, Boolean.valueOf(value));
		}

		// now update the current list of selected users
		HtmlInputHidden currentUserUidInput = (HtmlInputHidden) this.findComponent(AttributeConstants.USER + "_USER_ID");
		if(currentUserUidInput != null) {
			String value = (String) currentUserUidInput.getSubmittedValue();
			if(UtilitiesCommon.isEmptyString(value) == false) {
				// Skips uids already present, so the same user is never listed twice.
				if(! attr.getUnrestrictedAttributeValues().contains(value)) {
					attr.getUnrestrictedAttributeValues().add(value);
				}
				// Clearing the field stops the same uid from being added again on a later refresh.
				currentUserUidInput.setSubmittedValue(null);
				currentUserUidInput.setValue(null);
			}
		}
		
		// remove this particular user
		HtmlInputHidden removeUserInput = (HtmlInputHidden) this.findComponent(AttributeConstants.USER + "_REMOVE_USER_ID");
		if(removeUserInput != null) {
			String userIndexToRemove = (String)removeUserInput.getSubmittedValue();
			if(UtilitiesCommon.isEmptyString(userIndexToRemove) == false) {
				// The index is the position in the unrestricted values list taken from the clicked
				// row's AttributeValue.
				int index = Integer.parseInt(userIndexToRemove);
				attr.getUnrestrictedAttributeValues().remove(index);
			}
		}
	
	}
	
	private void decodeXML(FacesContext context, ManifestBuilder.CustomAttributeUpdate attr) {
		
	}
	
	/* 
	 * (non-Javadoc)
	 * 
	 * @see javax.faces.component.UIComponent#encodeBegin(javax.faces.context.FacesContext)
	 */
	public void encodeBegin(FacesContext context) throws IOException {
		// this component's job is to lay out the child components
		ManifestBuilder.CustomAttributeUpdate attr = this.getAttribute();
		// With no bound attribute nothing is created or configured; otherwise each type's encoder
		// creates its widget set on first use and then sets its values, editability and visibility
		// for this render.
		if(attr != null) {
			String type = getType();
			setRenderedChildren(type, attr);
			if(AttributeConstants.BOOLEAN.equals(type)) {
				encodeBoolean(context, attr);
			}
			else if(AttributeConstants.DATE.equals(type)) {
				encodeDate(context, attr);
			}
			else if(AttributeConstants.LINK.equals(type)) {
				encodeLink(context, attr);
			}
			else if(AttributeConstants.NUMBER.equals(type)) {
				encodeNumber(context, attr);
			}
			else if(AttributeConstants.RESOURCE.equals(type)) {
				encodeResource(context, attr);
			}
			else if(AttributeConstants.TEXT.equals(type)) {
				encodeText(context, attr);
			}
			else if(AttributeConstants.USER.equals(type)) {
				encodeUser(context, attr);
			}
			else if(AttributeConstants.XML.equals(type)) {
				encodeXML(context, attr);
			}
			else if(AttributeConstants.SELF_DEFINED.equals(type)) {
				encodeSelfDefinedAttribute(context, attr);
			}
		}
	}
	
	/**
	 * Reflects the stored value in the menu; when nothing is stored, uses a Boolean "default
	 * value" from the attribute configuration when one is present.
	 */
	private void encodeBoolean(FacesContext context, ManifestBuilder.CustomAttributeUpdate attr) throws IOException {
		HtmlSelectOneMenu menu = (HtmlSelectOneMenu)this.findComponent(AttributeConstants.BOOLEAN + "_MENU");
		if(menu == null) {
			createBooleanComponents();
			menu = (HtmlSelectOneMenu)this.findComponent(AttributeConstants.BOOLEAN + "_MENU");
		}
		if(menu != null && attr != null) {
			menu.setTitle(attr.getName());
			// Read-only and disabled are both set from the user's edit right; encodeChildren
			// clears them again once the menu has been written.
			boolean editable = attr.isEditable(getCurrentUser(context).getUid());
			menu.setReadonly(!editable);
			menu.setDisabled(!editable);
			String value = attr.getUnrestrictedAttributeValue();
			if(value != null && value.length() > 0) {
				menu.setValue(value);
			}
			else {
				Map config = this.getConfiguration(attr);
				if(config != null) {
					Object defaultValue = config.get("default value");
					if(defaultValue != null && defaultValue instanceof Boolean) {
						Boolean defaultBoolean = (Boolean)defaultValue;
						menu.setValue(defaultBoolean.toString());
						// The default is also written into the attribute, so it is saved even if
						// the user never touches the menu.
						attr.setUnrestrictedAttributeValue(defaultBoolean.toString());
					}
				}
			}
		}
		
	}
	
	/**
	 * Resolves the Login bean through "#{loginUser}" and asks it for the current user with
	 * refreshUser(context, false); the encode and decode methods call this to decide isEditable.
	 */
	private IUser getCurrentUser(FacesContext context) {
		Login login = (Login)context.getApplication().createValueBinding("#{loginUser}").getValue(context);
		return login.refreshUser(context, false);		
	}
	
	/**
	 * A missing definition counts as single-valued; otherwise the value is the negation of
	 * isSingleSetting on the restricted or unrestricted definition.
	 */
	private boolean isMultiValue(ManifestAccessor.CustomAttribute attr) {
		boolean multiValue = false;
		Attribute attrDef = this.getAttributeDefinition(attr);
		if(attrDef != null) {
			if(attrDef instanceof AttributeUnrestricted) {
				multiValue = ! ((AttributeUnrestricted)attrDef).isSingleSetting();
			}
			else if(attrDef instanceof AttributeRestricted) {
				multiValue = ! ((AttributeRestricted)attrDef).isSingleSetting();
			}
		}
		return multiValue;
	}
	
	private void populateSelectManyListbox(HtmlSelectManyListbox listbox, ManifestAccessor.CustomAttribute attr) {
		// Options are rebuilt from scratch on each call, so repeated calls from processValidators,
		// decode and encode never stack duplicate item sets.
		listbox.getChildren().clear();
		NodeDescriptor[] descriptors = attr.getRestrictedValidAttributeValues();
		if(descriptors != null) {
			UISelectItems selectItems = new UISelectItems();
			selectItems.setId(AttributeConstants.TEXT + "_LISTBOX_SELECT_ITEMS");
			List/*<SelectItem>*/ items = new ArrayList/*<SelectItem>*/();
			for(int i=0; i < descriptors.length; i++) {
				items.add(new SelectItem(descriptors[i], descriptors[i].getName()));
			}
			selectItems.setValue(items);
			listbox.getChildren().add(selectItems);
		}
		// The selection is only set when values exist, so an empty attribute leaves whatever value
		// the listbox already holds.
		NodeDescriptor[] values = attr.getRestrictedAttributeValues();
		if(values != null && values.length > 0) {
			listbox.setValue(values);
		}
		
	}
	
	/**
	 * Same rebuild as for the listbox, but with a blank first entry and only the first restricted
	 * value selected.
	 */
	private void populateSelectOneMenu(HtmlSelectOneMenu menu, ManifestAccessor.CustomAttribute attr) {
		menu.getChildren().clear();
		NodeDescriptor[] descriptors = attr.getRestrictedValidAttributeValues();
		if(descriptors != null) {
			UISelectItems selectItems = new UISelectItems();
			selectItems.setId(AttributeConstants.TEXT + "_MENU_SELECT_ITEMS");
			List/*<SelectItem>*/ items = new ArrayList/*<SelectItem>*/();
			// The blank entry lets the user choose no value; its label is a single space, the
			// string decodeSelectOneMenu treats as clearing the selection.
			items.add(new SelectItem(getDummyNodeDescriptor(), " ")); 

			for(int i=0; i < descriptors.length; i++) {
				items.add(new SelectItem(descriptors[i], descriptors[i].getName()));
			}		
			selectItems.setValue(items);
			menu.getChildren().add(selectItems);
		}
		NodeDescriptor[] values = attr.getRestrictedAttributeValues();
		if(values != null && values.length > 0) {
			// A single-select menu shows only the first restricted value, even if the attribute
			// holds more.
			menu.setValue(values[0]);
		}
	}
	
	/* (non-Javadoc)
	 * @see javax.faces.component.UIComponent#processDecodes(javax.faces.context.FacesContext)
	 */
	public void processDecodes(FacesContext context) {
		// JSF skips processDecodes for components that are not rendered, so hiding the other
		// types' sets first keeps their stale inputs from decoding.
		setRenderedChildren(getType(), getAttribute());
		super.processDecodes(context);
		
	}
	
	/* (non-Javadoc)
	 * @see javax.faces.component.UIComponent#processUpdates(javax.faces.context.FacesContext)
	 */
	public void processUpdates(FacesContext context) {
		// Sets the visible set again before the update phase so only the current type's children
		// push model updates.
		setRenderedChildren(getType(), getAttribute());
		super.processUpdates(context);
	}
	
	/* (non-Javadoc)
	 * @see javax.faces.component.UIComponent#processValidators(javax.faces.context.FacesContext)
	 */
	public void processValidators(FacesContext context) {
		// Select components check submitted values against their child select items, so the
		// options are rebuilt from the attribute's current valid values before super runs
		// validation.
		ManifestBuilder.CustomAttributeUpdate attr = this.getAttribute();
		if(attr != null) {
			String type = getType();
			setRenderedChildren(type, attr);
			if(AttributeConstants.TEXT.equals(type)) {
				if(attr.isRestrictedValues()) {
					if(attr.isManySelect()) {
						HtmlSelectManyListbox listbox = (HtmlSelectManyListbox)this.findComponent(AttributeConstants.TEXT + "_LISTBOX");
						if(listbox != null) {
							populateSelectManyListbox(listbox, attr);
						}				
					}
					else {
						HtmlSelectOneMenu menu = (HtmlSelectOneMenu)this.findComponent(AttributeConstants.TEXT + "_MENU");				
						if(menu != null) {
							populateSelectOneMenu(menu, attr);
						}
					}
				}
			}
		}
		super.processValidators(context);
	}
	
	/* (non-Javadoc)
	 * @see javax.faces.component.UIComponent#restoreState(javax.faces.context.FacesContext, java.lang.Object)
	 */
	public void restoreState(FacesContext context, Object state) {
		// The array layout must match saveState: slot 0 holds the superclass state, 1
		// componentMap, 2 searchQueries, 3 searchLdapMap.
		Object[] values = (Object[]) state;
		super.restoreState(context, values[0]);
		this.componentMap = (Map)values[1];
		this.searchQueries = (Map)values[2];
		this.searchLdapMap = (Map)values[3];
	}
	
	/* (non-Javadoc)
	 * @see javax.faces.component.UIComponent#saveState(javax.faces.context.FacesContext)
	 */
	public Object saveState(FacesContext context) {
		// componentMap and the two maps are put into the state as they are, next to the superclass
		// state.
		Object[] values = new Object[4];
		values[0] = super.saveState(context);
		values[1] = this.componentMap;
		values[2] = this.searchQueries;
		values[3] = this.searchLdapMap;
		return values;
	}

	/* (non-Javadoc)
	 * @see javax.faces.component.UIComponentBase#encodeChildren(javax.faces.context.FacesContext)
	 */
	public void encodeChildren(FacesContext context) throws IOException {
		
		// Because getRendersChildren returns true, JSF calls this method instead of encoding the
		// children itself; only the ids registered for the resolved type are encoded, so the other
		// types' sets never reach the page.
		String type = getType();
		setRenderedChildren(type, getAttribute());
		
		if(AttributeConstants.TEXT.equals(type)) {
			ManifestBuilder.CustomAttributeUpdate attr = this.getAttribute();
			if(attr != null) {
				if(attr.isRestrictedValues()) {
					if(attr.isManySelect()) {
						type = type + "_LISTBOX";
					}
					else {
						type = type + "_MENU";
					}
				}
				else {
					type = type + "_INPUT_TEXT";
				}
			}
		}
		// Resource and XML have no entry, so nothing is encoded for them.
		String[] componentIds = (String[])componentMap.get(type);
			
		if(componentIds != null) {
			for(String componentId : componentIds) {
				UIComponent component = this.findComponent(componentId);
				if (component != null) {
					Utils.encodeComponent(context, component);
					// Clearing disabled and read-only after the markup is written keeps those
					// flags out of the saved state, since standard input renderers skip decoding
					// disabled or read-only inputs on the next request; each encode sets them
					// again from isEditable.
					enableComponent(component);
				}
			}
		}
		
	}
	
	/**
	 * Clears the disabled/readonly state of the given component
	 * after it has been encoded.
	 */
	private void enableComponent(UIComponent component) {
		if(component instanceof HtmlSelectOneMenu) {
			HtmlSelectOneMenu menu = (HtmlSelectOneMenu)component;
			if(menu != null) {
				menu.setDisabled(false);
				menu.setReadonly(false);
			}
		}
		else if(component instanceof HtmlInputText) {
			HtmlInputText input = (HtmlInputText)component;
			if(input != null) {
				input.setDisabled(false);
				input.setReadonly(false);
			}
		}
		else if(component instanceof HtmlSelectManyListbox) {
			HtmlSelectManyListbox listbox = (HtmlSelectManyListbox)component;
			if(listbox != null) {
				listbox.setDisabled(false);
				listbox.setReadonly(false);
			}
		}
	}
	
	/**
	 * The stored value is epoch milliseconds in decimal; "0" would show as the epoch date. Text
	 * that is not a number is ignored, so the field's value is not changed.
	 */
	private void encodeDate(FacesContext context, ManifestBuilder.CustomAttributeUpdate attr) throws IOException {
		HtmlInputText input = (HtmlInputText)this.findComponent(AttributeConstants.DATE + "_INPUT_TEXT");
		if(input == null) {
			createDateComponents();
			input = (HtmlInputText)this.findComponent(AttributeConstants.DATE + "_INPUT_TEXT");
		}
		if(input != null && attr != null) {
			input.setTitle(attr.getName());
			boolean editable = attr.isEditable(getCurrentUser(context).getUid());
			input.setReadonly(!editable);
			input.setDisabled(!editable);
			String value = attr.getUnrestrictedAttributeValue();
			if(value != null) {
				Date date = null;
				try {
					date = new Date(Long.parseLong(value));
				}
				catch(NumberFormatException e) {
					// do nothing
				}
				if(date != null) {
					input.setValue(date);
				}
			}
			else {
				// With no stored value, a Long "default value" from the configuration is shown and
				// written back as its decimal string, so it is saved unchanged.
				Map config = this.getConfiguration(attr);
				if(config != null) {
					Object defaultValue = config.get("default value");
					if(defaultValue != null && defaultValue instanceof Long) {
						Date defaultDate = new Date(((Long)defaultValue).longValue());
						input.setValue(defaultDate);
						attr.setUnrestrictedAttributeValue(defaultValue.toString());
					}
				}
			}
		}
		
	}
	
	/* (non-Javadoc)
	 * @see javax.faces.component.UIComponent#encodeEnd(javax.faces.context.FacesContext)
	 */
	public void encodeEnd(FacesContext context) throws IOException {
	}
	
	/**
	 * Shows the stored string; a null value becomes an empty string, so text from an earlier
	 * render is not carried over.
	 */
	private void encodeInputText(FacesContext context, ManifestBuilder.CustomAttributeUpdate attr) throws IOException {
		HtmlInputText input = (HtmlInputText)this.findComponent(AttributeConstants.TEXT + "_INPUT_TEXT");
		if(input == null) {
			createTextComponents();
			input = (HtmlInputText)this.findComponent(AttributeConstants.TEXT + "_INPUT_TEXT");
		}
		if(input != null && attr != null) {
			input.setTitle(attr.getName());
			boolean editable = attr.isEditable(getCurrentUser(context).getUid());
			input.setReadonly(!editable);
			input.setDisabled(!editable);
			String value = attr.getUnrestrictedAttributeValue();
			if(value != null) {
				input.setValue(value);
			}
			else {
				input.setValue("");
			}
		}
		
	}
	
	/**
	 * Creates a user profile link for the given UID.
	 * 
	 * @param uid the user's UID.
	 * 
	 * @return	The generated link, as a String.
	 */
	private String getUserProfileLink(String uid) {
		// Looks the uid up through the security manager; for a known user it returns an anchor to
		// the context path plus USER_DETAIL_LINK plus the escaped uid, e.g. context "/ram" and uid
		// "u1" give href "/ram/secure/userDetail.faces?uid=u1", with the escaped user name as
		// text. An unknown uid is returned as escaped plain text.
		StringBuffer buffer = new StringBuffer();
		IUserInformation user = com.ibm.ram.repository.security.SecurityManager.getManager().getUserInfo(uid);
		if(user != null) {
			buffer.append("<a href=\"");
			buffer.append(getFacesContext().getExternalContext().getRequestContextPath());
			buffer.append(USER_DETAIL_LINK);
			buffer.append(escapeHtml(uid));
			buffer.append("\" target=\"_blank\">");
			buffer.append(escapeHtml(user.getName()));
			buffer.append("</a>");
		}
		else {
			buffer.append(escapeHtml(uid));
		}
		return buffer.toString();
	}
	
	/**
	 * Encodes the HTML special characters of the given plain text.
	 * 
	 * @param text the text to encode.
	 * @return the encoded text, or null if the text is null.
	 */
	static String escapeHtml(String text) {
		// Replaces the five HTML-special characters with entities and copies everything else, e.g.
		// a<b & "c" becomes a&lt;b &amp; &quot;c&quot;; null is returned unchanged.
		if(text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns a list of AttributeValue objects for the 
	 * given custom attribute.
	 * 
	 * @param attr the attribute to retrieve the values for.
	 * @return	a list of attribute values for the given custom attribute.
	 */
	@SuppressWarnings("unchecked")
	private List<AttributeValue> getAttributeValues(ManifestBuilder.CustomAttributeUpdate attr) {
		// Multi- or single-valued is decided by the attribute definition, as in isMultiValue; a
		// missing definition is treated as single-valued. Each row keeps its position in the
		// source list, single values use index 0, and for the user type each value becomes a
		// profile link. With nothing set, the list is empty.
		List<AttributeValue> valueList = new ArrayList<AttributeValue>();
		Attribute attrDef = this.getAttributeDefinition(attr);
		boolean multiValued = false;
		if(attrDef != null) {
			if(attrDef instanceof AttributeUnrestricted) {
				multiValued = ! ((AttributeUnrestricted)attrDef).isSingleSetting();
			}
			else if(attrDef instanceof AttributeRestricted) {
				multiValued = ! ((AttributeRestricted)attrDef).isSingleSetting();
			}
		}
		// For multi-valued attributes every value becomes a row: unrestricted strings, or the
		// names of restricted NodeDescriptors.
		if(multiValued) {
			if(! attr.isRestrictedValues()) {
				List<String> values = attr.getUnrestrictedAttributeValues();
				for(int i=0; i< values.size(); i++) {
					String value = values.get(i);
					if(AttributeConstants.USER.equals(getType())) {
						value = this.getUserProfileLink(value);
					}
					valueList.add(new AttributeValue(value, i));		
				}
			}
			else {
				NodeDescriptor[] values = attr.getRestrictedAttributeValues();
				if(values != null) {
					for(int i=0; i < values.length; i++) {
						String value = values[i].getName();
						if(AttributeConstants.USER.equals(getType())) {
							value = this.getUserProfileLink(value);
						}
						valueList.add(new AttributeValue(value, i));		
					}
				}
			}
		} else { // single value.
			// A single-valued attribute gives at most one row: the first restricted descriptor's
			// name, or the unrestricted value; a null name or value gives none.
			if(attr.isRestrictedValues()) {
				NodeDescriptor[] values = attr.getRestrictedAttributeValues();
				if(values != null && values.length > 0) {
					String value = values[0].getName();
					if(value != null) {
						if(AttributeConstants.USER.equals(getType())) {
							value = this.getUserProfileLink(value);
						}
						valueList.add(new AttributeValue(value, 0));
					}
				}
			}
			else { // single value, unrestricted.
				String value = attr.getUnrestrictedAttributeValue();
				if(value != null) {
					if(AttributeConstants.USER.equals(getType())) {
						value = this.getUserProfileLink(value);
					}
					valueList.add(new AttributeValue(value, 0));
				}
			}
		}		
		return valueList;
	}

	/**
	 * Returns the attribute definition for the given custom attribute.
	 * 
	 * @param attr the attribute to obtain the definition for.
	 * @return the definition of the given attribute (if one exists), or null if one doesn't.
	 */
	private Attribute getAttributeDefinition(ManifestAccessor.CustomAttribute attr) {
		// Looks the definition up by the attribute's URI string; an AttributeNotFoundException
		// gives null, which callers treat as single-valued.
		String uri = attr.getURIString();
		try {
			return AssetTypeManager.getInstance().getAttribute(uri);
		} catch (AssetTypeManager.AttributeNotFoundException e) {
			return null;
		}
	}

	/**
	 * Creates the link editor on first use, fills the table with rows passed through
	 * UIAttributeOutput.safeLink, and shows remove links and add controls according to the user's
	 * edit right and the attribute's multiplicity.
	 */
	@SuppressWarnings("unchecked")
	private void encodeLink(FacesContext context, ManifestBuilder.CustomAttributeUpdate attr) throws IOException {
		HtmlDataTable dataTable = (HtmlDataTable) this.findComponent(AttributeConstants.LINK + "_VALUES_TABLE");
		if(dataTable == null) {
			createLinkComponents();
			dataTable = (HtmlDataTable) this.findComponent(AttributeConstants.LINK + "_VALUES_TABLE");
		}
		List<AttributeValue> values = null;
		if(attr != null) {
			values = this.getAttributeValues(attr);
			for(int i = 0; i < values.size(); i++) {
				if(values.get(i).toString() != null) {
					// Replaces each row's text with the result of UIAttributeOutput.safeLink while
					// keeping its index, so removal still points at the right position.
					values.set(i, new AttributeValue(UIAttributeOutput.safeLink(values.get(i).toString()), values.get(i).getIndex()));
				}
			}
		}
		HtmlInputHidden removeLinkIdInput = (HtmlInputHidden) this.findComponent(AttributeConstants.LINK + "_REMOVE_LINK_ID");
		if(removeLinkIdInput != null) {
			// Clearing the hidden index on every render means a removal index is only sent when a
			// remove control is clicked.
			removeLinkIdInput.setValue(null);
		}
		boolean editable = attr.isEditable(getCurrentUser(context).getUid());
		
		if(dataTable != null) {
			
			if( ! values.isEmpty() ) {
				dataTable.setValue(values);
				dataTable.setRendered(true);
				HtmlRequestLink removeLink = (HtmlRequestLink) dataTable.findComponent(AttributeConstants.LINK + "_REMOVE_LINK_LINK");
				if(removeLink != null) {
					removeLink.setRendered(editable);
				}
				HtmlBehavior removeLinkBehavior = (HtmlBehavior) dataTable.findComponent(AttributeConstants.LINK + "_REMOVE_LINK_BEHAVIOR");
				if(removeLinkBehavior != null && removeLinkIdInput != null) {
					// The client id is embedded in the script while "#{value.index}" is evaluated
					// per row; for hidden id H and the third row this yields setHiddenField('H',
					// '2').
					removeLinkBehavior.setValueBinding("onActionFunction", 
							TagUtil.getValueBinding("setHiddenField('" + 
									removeLinkIdInput.getClientId(context) + 
									"', '#{value.index}')"));
				}
			}
			else {
				dataTable.setRendered(false);
			}
		}
		// Add controls show only for editors and only if the attribute is multi-valued or still
		// empty; e.g. an editable single-valued attribute that already has a link shows no add
		// control.
		boolean renderAdd = ( editable && (this.isMultiValue(attr) || values.isEmpty()) );
		HtmlRequestLink addLinkLink = (HtmlRequestLink) this.findComponent(AttributeConstants.LINK + "_ADD_LINK_LINK");
		if(addLinkLink != null) {
			addLinkLink.setRendered(renderAdd);
		}
		HtmlGraphicImageEx addLinkImage = (HtmlGraphicImageEx) this.findComponent(AttributeConstants.LINK + "_ADD_LINK_IMAGE");
		if(addLinkImage != null) {
			addLinkImage.setRendered(renderAdd);
		}
		
		HtmlBehavior behavior = (HtmlBehavior)this.findComponent(AttributeConstants.LINK + "_BEHAVIOR");
		HtmlPanelDialog dialog = (HtmlPanelDialog)this.findComponent(AttributeConstants.LINK + "_DIALOG");
		if(behavior != null) {
			// The dialog's client id is only available with a context, so the add link's "show"
			// behavior is pointed at it on each render.
			behavior.setTargetAction(dialog.getClientId(context));
		}
		
	}
	
	/**
	 * Like encodeLink, but rows show the stored values without safeLink and there are no add
	 * controls; the remove behavior uses this set's own hidden index field.
	 */
	@SuppressWarnings("unchecked")
	private void encodeSelfDefinedAttribute(FacesContext context, ManifestBuilder.CustomAttributeUpdate attr) throws IOException {
		HtmlDataTable dataTable = (HtmlDataTable) this.findComponent(AttributeConstants.SELF_DEFINED + "_VALUES_TABLE");
		if(dataTable == null) {
			createSelfDefinedComponents();
			dataTable = (HtmlDataTable) this.findComponent(AttributeConstants.SELF_DEFINED + "_VALUES_TABLE");
		}
		List<AttributeValue> values = null;
		if(attr != null) {
			values = this.getAttributeValues(attr);
		}
		HtmlInputHidden removeLinkIdInput = (HtmlInputHidden) this.findComponent(AttributeConstants.SELF_DEFINED + "_REMOVE_LINK_ID");
		if(removeLinkIdInput != null) {
			removeLinkIdInput.setValue(null);
		}
		boolean editable = attr.isEditable(getCurrentUser(context).getUid());
		
		if(dataTable != null) {
			
			if( ! values.isEmpty() ) {
				dataTable.setValue(values);
				dataTable.setRendered(true);
				HtmlRequestLink removeLink = (HtmlRequestLink) dataTable.findComponent(AttributeConstants.SELF_DEFINED + "_REMOVE_LINK_LINK");
				if(removeLink != null) {
					removeLink.setRendered(editable);
				}
				HtmlBehavior removeLinkBehavior = (HtmlBehavior) dataTable.findComponent(AttributeConstants.SELF_DEFINED + "_REMOVE_LINK_BEHAVIOR");
				if(removeLinkBehavior != null && removeLinkIdInput != null) {
					removeLinkBehavior.setValueBinding("onActionFunction", 
							TagUtil.getValueBinding("setHiddenField('" + 
									removeLinkIdInput.getClientId(context) + 
									"', '#{value.index}')"));
				}
			}
			else {
				dataTable.setRendered(false);
			}
		}
	}
	
	/**
	 * Shows the stored value parsed with Double.valueOf; with no value, a Double "default value"
	 * from the configuration is shown and written back as its string form.
	 */
	private void encodeNumber(FacesContext context, ManifestBuilder.CustomAttributeUpdate attr) throws IOException {
		HtmlInputText input = (HtmlInputText) this.findComponent(AttributeConstants.NUMBER + "_INPUT_TEXT");
		if(input == null) {
			createNumberComponents();
			input = (HtmlInputText) this.findComponent(AttributeConstants.NUMBER + "_INPUT_TEXT");
		}
		if(input != null && attr != null) {
			input.setTitle(attr.getName());
			boolean editable = attr.isEditable(getCurrentUser(context).getUid());
			input.setReadonly(!editable);
			input.setDisabled(!editable);
			String value = attr.getUnrestrictedAttributeValue();
			if(value != null) {
				input.setValue(Double.valueOf(value));
			}
			else {
				Map config = this.getConfiguration(attr);
				if(config != null) {
					Object defaultValue = config.get("default value");
					if(defaultValue != null && defaultValue instanceof Double) {
						Double defaultDouble = (Double)defaultValue;
						input.setValue(defaultDouble);
						attr.setUnrestrictedAttributeValue(defaultValue.toString());
					}
				}
			}
		}
	}
	
	private void encodeResource(FacesContext context, ManifestBuilder.CustomAttributeUpdate attr) throws IOException {
		
	}
	
	/**
	 * Chooses the text encoder with the same restricted and many-select tests used by
	 * setRenderedChildren, decodeText and encodeChildren.
	 */
	private void encodeText(FacesContext context, ManifestBuilder.CustomAttributeUpdate attr) throws IOException {
		if(attr.isRestrictedValues()) {
			if(attr.isManySelect()) {
				encodeSelectManyListbox(context, attr);
			}
			else {
				encodeSelectOneMenu(context, attr);
			}
		}
		else {
			encodeInputText(context, attr);
		}
	}
	
	/**
	 * Sets title and editability, then rebuilds options and selection through
	 * populateSelectManyListbox.
	 */
	private void encodeSelectManyListbox(FacesContext context, ManifestBuilder.CustomAttributeUpdate attr) throws IOException {
		HtmlSelectManyListbox listbox = (HtmlSelectManyListbox)this.findComponent(AttributeConstants.TEXT + "_LISTBOX");
		if(listbox == null) {
			createTextComponents();
			listbox = (HtmlSelectManyListbox)this.findComponent(AttributeConstants.TEXT + "_LISTBOX");
		}
		if(listbox != null && attr != null) {
			listbox.setTitle(attr.getName());
			boolean editable = attr.isEditable(getCurrentUser(context).getUid());
			listbox.setReadonly(!editable);
			listbox.setDisabled(!editable);
			populateSelectManyListbox(listbox, attr);
		}		
	}
	
	/**
	 * Sets title and editability, then rebuilds options, including the blank first entry, and the
	 * selection through populateSelectOneMenu.
	 */
	private void encodeSelectOneMenu(FacesContext context, ManifestBuilder.CustomAttributeUpdate attr) throws IOException {
		HtmlSelectOneMenu menu = (HtmlSelectOneMenu)this.findComponent(AttributeConstants.TEXT + "_MENU");
		if(menu == null) {
			createTextComponents();
			menu = (HtmlSelectOneMenu)this.findComponent(AttributeConstants.TEXT + "_MENU");
		}
		if(menu != null && attr != null) {
			menu.setTitle(attr.getName());
			boolean editable = attr.isEditable(getCurrentUser(context).getUid());
			menu.setReadonly(!editable);
			menu.setDisabled(!editable);
			populateSelectOneMenu(menu, attr);
		}
	}
	
	/**
	 * Creates the user editor on first use, wires OK and Cancel to set the submitted flag, fills
	 * the values table of profile links with remove controls, shows add controls for editors when
	 * allowed, and reruns the stored search, if any, to fill the results table.
	 */
	@SuppressWarnings("unchecked")
	private void encodeUser(FacesContext context, ManifestBuilder.CustomAttributeUpdate attr) throws IOException {
		
		HtmlInputHidden submittedInput = (HtmlInputHidden) this.findComponent(AttributeConstants.USER + "_SUBMITTED_INPUT");
		if(submittedInput == null) {
			createUserComponents();
			submittedInput = (HtmlInputHidden) this.findComponent(AttributeConstants.USER + "_SUBMITTED_INPUT");
		}
		if(submittedInput != null) {
			HtmlCommandExButton okButton = (HtmlCommandExButton) this.findComponent(AttributeConstants.USER + "_DIALOG_OK");
			if(okButton != null) {
				// The onclick runs before the OK behavior's hide and fetch, so the refresh request
				// carries "true" and updateModel adds the selected user.
				okButton.setOnclick("setHiddenField('" + submittedInput.getClientId(context) + "', 'true');");
			}

			HtmlCommandExButton cancelButton = (HtmlCommandExButton) this.findComponent(AttributeConstants.USER + "_DIALOG_CANCEL");
			if(cancelButton != null) {
				cancelButton.setOnclick("setHiddenField('" + submittedInput.getClientId(context) + "', 'false');");
			}
		}
		
		// encode the list of current users
		List<AttributeValue> values = null;
		if(attr != null) {
			values = this.getAttributeValues(attr);
		}
		HtmlInputHidden removeUserIdInput = (HtmlInputHidden) this.findComponent(AttributeConstants.USER + "_REMOVE_USER_ID");
		if(removeUserIdInput != null) {
			removeUserIdInput.setValue(null);
		}
		boolean editable = attr.isEditable(getCurrentUser(context).getUid());
		
		HtmlDataTable dataTable = (HtmlDataTable) this.findComponent(AttributeConstants.USER + "_VALUES_TABLE");
		
		if(dataTable != null) {
			
			if( ! values.isEmpty() ) {
				dataTable.setValue(values);
				dataTable.setRendered(true);
				HtmlRequestLink removeLink = (HtmlRequestLink) dataTable.findComponent(AttributeConstants.USER + "_REMOVE_USER_LINK");
				if(removeLink != null) {
					removeLink.setRendered(editable);
				}
				HtmlBehavior removeUserBehavior = (HtmlBehavior) dataTable.findComponent(AttributeConstants.USER + "_REMOVE_USER_BEHAVIOR");
				if(removeUserBehavior != null && removeUserIdInput != null) {
					removeUserBehavior.setValueBinding("onActionFunction", 
							TagUtil.getValueBinding("setHiddenField('" + 
									removeUserIdInput.getClientId(context) + 
									"', '#{value.index}')"));
				}
			}
			else {
				dataTable.setRendered(false);
			}
		}
		// Same rule as for links: editors see the add controls when the attribute is multi-valued
		// or has no users yet.
		boolean renderAdd = ( editable && (this.isMultiValue(attr) || values.isEmpty()) );
		HtmlRequestLink addLinkLink = (HtmlRequestLink) this.findComponent(AttributeConstants.USER + "_ADD_USER_LINK");
		if(addLinkLink != null) {
			addLinkLink.setRendered(renderAdd);
		}
		HtmlGraphicImageEx addLinkImage = (HtmlGraphicImageEx) this.findComponent(AttributeConstants.USER + "_ADD_USER_IMAGE");
		if(addLinkImage != null) {
			addLinkImage.setRendered(renderAdd);
		}
		
		HtmlInputText searchText = (HtmlInputText)this.findComponent(AttributeConstants.USER + "_DIALOG_SEARCH_TEXT");
		HtmlBehavior addUserBehavior = (HtmlBehavior)this.findComponent(AttributeConstants.USER + "_ADD_USER_BEHAVIOR");
		if(addUserBehavior != null && searchText != null) {
			// Blanking the query before the dialog refresh makes decodeUser remove the stored
			// query, so the dialog opens with no search run.
			addUserBehavior.setOnActionFunction("setHiddenField('" + searchText.getClientId(context) + "', '')");
		}
		
		HtmlPanelGroup searchLdapGroup = (HtmlPanelGroup) this.findComponent(AttributeConstants.USER + "_DIALOG_SEARCH_LDAP_GROUP");
		if(searchLdapGroup != null) {
			// The registry checkbox group shows only when
			// CustomUserInformationManager.isValidCustomUserInformation returns true.
			searchLdapGroup.setRendered(CustomUserInformationManager.isValidCustomUserInformation());
		}
		HtmlDataTableEx resultsTable = (HtmlDataTableEx) this.findComponent(AttributeConstants.USER + "_DIALOG_RESULTS_TABLE");
		
		if(searchText != null && resultsTable != null) {
			// The query is looked up under this component's client id, so several instances on a
			// page keep separate searches.
			String value = searchQueries.get(this.getClientId(context));
			if(value != null) {
				searchText.setValue(value);
			
				HtmlSelectBooleanCheckbox searchLdapCheckbox = (HtmlSelectBooleanCheckbox) this.findComponent(AttributeConstants.USER + "_DIALOG_SEARCH_LDAP");
				Boolean searchLdap = Boolean.FALSE;
				if(searchLdapCheckbox != null) {
					String clientId = searchLdapCheckbox.getClientId(context);
					// The flag is found by the checkbox's client id, which decodeUser used when
					// storing it; a missing entry becomes false.
					searchLdap = (Boolean)searchLdapMap.get(clientId);
					if(searchLdap == null) {
						searchLdap = Boolean.FALSE;
					}
					searchLdapCheckbox.setSelected(searchLdap.booleanValue());
				}					
				// A stored empty query does not run a search.
				if(!UtilitiesCommon.isEmptyString(value)) {
					ClosableIterator<UserResultEntry> iter = UserSearchUtilities.searchSpecificUsers(value, searchLdap.booleanValue());
					List<SearchUserResultEntry> users = new ArrayList<SearchUserResultEntry>();
					boolean maxResultsExceeded = false;
					// Collects entries until the iterator ends or throws
					// MaximumResultsHitException; entries gathered before the exception are kept
					// and the overflow message is shown, and the finally block closes the iterator
					// on either path.
					try {
						while(iter.hasNext()) {
							users.add((SearchUserResultEntry)iter.next());
						}
					}
					catch(CustomUserInformationFactory.MaximumResultsHitException e) {
						maxResultsExceeded = true;
					}
					finally {
						iter.close();
					}
					
					HtmlPanelGroup messageGroup = (HtmlPanelGroup) this.findComponent(AttributeConstants.USER + "_DIALOG_MESSAGE_GROUP");
					if(messageGroup != null) {
						messageGroup.setRendered(maxResultsExceeded);
					}
					
					// Results are sorted for the request's locale before they fill the table,
					// which replaces any earlier results.
					SearchUserResultEntry[] results = (SearchUserResultEntry[])users.
					toArray(new SearchUserResultEntry[users.size()]);
					UserSearchUtilities.sortResults(results, FacesContext.getCurrentInstance().
					getExternalContext().getRequestLocale());
					resultsTable.setValue(results);
				}
			}
		}
	}
	
	private void encodeXML(FacesContext context, ManifestBuilder.CustomAttributeUpdate attr) throws IOException {
		
	}
	
	/**
	 * Returns the attribute value binding (if one exists), or null.
	 * 
	 * @return the attribute given to this component, or null if one doesn't exist.
	 */
	private ManifestBuilder.CustomAttributeUpdate getAttribute() {
		// Only a value binding is read; without one this returns null and nothing is decoded or
		// encoded. A binding that yields something other than a CustomAttributeUpdate logs at
		// fatal level and throws IllegalArgumentException.
		ManifestBuilder.CustomAttributeUpdate attr = null;
		ValueBinding vb = getValueBinding(VALUE);
		if(vb != null) {    
			Object v = vb.getValue(getFacesContext());
			if(v == null) {
				return null;
			}
			if(! (v instanceof ManifestBuilder.CustomAttributeUpdate)) {
				logger.fatal("attribute must be a value binding of type com.ibm.ram.common.util.ManifestBuilder.CustomAttributeUpdate");
				throw new IllegalArgumentException("attribute must be a value binding of type com.ibm.ram.common.util.ManifestBuilder.CustomAttributeUpdate");
			}
			attr = (ManifestBuilder.CustomAttributeUpdate)v;
		}
		return attr;
	}
	
	/**
	 * Calls AttributeUtil.getAttributeConfig().
	 * 
	 * @param attr the attribute to get the configuration for.
	 * @return	The configuration for the given attribute (if one exists), or null if one doesn't.
	 */
	private Map getConfiguration(ManifestBuilder.CustomAttributeUpdate attr) {
		// An AttributeNotFoundException is logged with the attribute's name and gives null, so
		// callers skip the default value.
		try {
			return AttributeUtil.getAttributeConfig(attr);
		}
		catch(AssetTypeManager.AttributeNotFoundException e) {
			logger.error("Error getting configuration for attribute: " + attr.getName(), e);
		}
		return null;
	}
	
	/**
	 * A "dateStyle" value binding takes priority and must yield a String (a null result throws as
	 * well); otherwise a plain "dateStyle" attribute is used, falling back to "medium".
	 */
	private String getDateStyle() {
		String dateStyle = DATE_STYLE_MEDIUM; 
		ValueBinding vb = getValueBinding("dateStyle");
		if(vb != null) {    
			Object v = vb.getValue(getFacesContext());
			if(! (v instanceof String)) {
				logger.fatal("dateStyle must be a String");
				throw new IllegalArgumentException("dateStyle must be a String");
			}
			dateStyle = (String)v;
		}
		else {
			String ds = (String) this.getAttributes().get("dateStyle");
			if(ds != null) {
				dateStyle = ds;
			}
		}
		return dateStyle;
	}
	
	
	/**
	 * Returns the dummy node descriptor used for the 
	 * blank selection list menu.
	 * @return the dummy node descriptor.
	 */
	private NodeDescriptor getDummyNodeDescriptor() {
		// The blank-entry descriptor is made once per instance, named from the
		// "submit_wiz_handler_bean_0" message, and shared by every menu rebuild.
		if(dummyNodeDescriptor == null) {
			dummyNodeDescriptor = DefaultprofileFactory.eINSTANCE.createNodeDescriptor();
			dummyNodeDescriptor.setName(WebMessages.getString("submit_wiz_handler_bean_0"));
		}
		return dummyNodeDescriptor;
	}
	
	/* (non-Javadoc)
	 * @see javax.faces.component.UIComponent#getRendersChildren()
	 */
	public boolean getRendersChildren() {
		// Returning true makes JSF call encodeChildren, which encodes only the current type's
		// components.
		return true;
	}
	
	/**
	 * A type value binding wins over a plain "type" attribute; a binding that yields a non-String
	 * throws, while one that yields null, or no type at all, falls back to text. The result is
	 * never null.
	 */
	private String getType() {
		String type = null;
		ValueBinding vb = getValueBinding(TYPE);

		if(vb != null) {    
			Object v = vb.getValue(getFacesContext());
			if(v != null) {
				if(! (v instanceof String)) {
					logger.fatal("type must be a String");
					throw new IllegalArgumentException("type must be a String");
				}
				type = (String)v;
			}
		}
		else {
			type = (String) this.getAttributes().get(TYPE);
		}
		if(type == null) {
			type = AttributeConstants.TEXT;
		}
		return type;
	}

	/* 
	 * (non-Javadoc)
	 * 
	 * @see javax.faces.component.UIInput#updateModel(javax.faces.context.FacesContext)
	 */
	public void updateModel(FacesContext context) {
		// For the user type this only continues when the hidden flag reads "true", set by OK; any
		// other value returns at once and skips super.updateModel too. Types without this field go
		// straight on.
		HtmlInputHidden submittedInput = (HtmlInputHidden) this.findComponent(AttributeConstants.USER + "_SUBMITTED_INPUT");
		if(submittedInput != null) {
			String submittedString = (String)submittedInput.getValue();
			if(! "true".equals(submittedString)) {
				return;
			}
			// reset the hidden input field.
			submittedInput.setValue(null);
		}		

		// Takes the first user chosen in the results table, registers that user if not yet
		// registered, adds the uid if absent, and records it in the hidden uid field.
		HtmlDataTableEx resultsTable = (HtmlDataTableEx) this.findComponent(AttributeConstants.USER + "_DIALOG_RESULTS_TABLE");
		ManifestBuilder.CustomAttributeUpdate attribute = this.getAttribute();
		setRenderedChildren(getType(), attribute);
		if(resultsTable != null) {
			SearchUserResultEntry[] results = (SearchUserResultEntry[])resultsTable.getValue();
			if(results != null && results.length > 0) {
				IUser[] users = UserSearchUtilities.getTargetUsers(results);
				if(users.length > 0) {
					IUser user = users[0];
					// A UserSynchronizeWarningException from registration is logged at debug
					// level, and the user from the search result is kept.
					if(! user.isRegistered()) {
						try {
							user = UserSearchUtilities.registerUser(user);
						}
						catch(UserSynchronizeWarningException e) {
							logger.debug(e.getMessage());
						}
					}
					if(user != null) {
						if(! attribute.getUnrestrictedAttributeValues().contains(user.getUid())) {
							attribute.getUnrestrictedAttributeValues().add(user.getUid());
						}
						HtmlInputHidden currentUserUidInput = (HtmlInputHidden) this.findComponent(AttributeConstants.USER + "_USER_ID");
						if(currentUserUidInput != null) {
							currentUserUidInput.setValue(user.getUid());
						}
					}					
					// Emptying the results and dropping this instance's query means the dialog
					// next opens with no results and no search to rerun.
					resultsTable.setValue(new SearchUserResultEntry[0]);
					searchQueries.remove(this.getClientId(context));
				}
			}
		}
		// If the hidden remove field's value equals the single unrestricted value, that value is
		// cleared to null.
		HtmlInputHidden removeUserInput = (HtmlInputHidden) this.findComponent(AttributeConstants.USER + "_REMOVE_USER_ID");
		if(removeUserInput != null) {
			String value = (String)removeUserInput.getValue();
			if(!UtilitiesCommon.isEmptyString(value) && value.equals(attribute.getUnrestrictedAttributeValue())) {
				attribute.setUnrestrictedAttributeValue(null);
			}
		}
		
		// The superclass update runs last, after the user changes have been written into the
		// attribute.
		super.updateModel(context);
	}
}
