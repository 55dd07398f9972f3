/*
 * Builds, once per instance, a fixed tree of navigation links for the application's .faces pages
 * and offers lookups over it. The constructor first creates every link and wires the parent-child
 * edges in buildLinkModel. Only five roots go into topLinks: home, my assets, communities, search
 * and administration. buildLinkMap then walks that tree depth-first and flattens it into linkMap,
 * keyed by each link's view id. After that, the shown methods only read this state:
 * getLinkByViewId turns a page id into its link, rewriting a .jsp ending to .faces first, and
 * getMenuLinks gathers the children of every link on a page's parent chain plus the page's own
 * children.
 */
package com.ibm.ram.repository.web.navigation;

import com.ibm.ram.repository.sdo.Entitlement;
import com.ibm.ram.repository.web.JSLayers;
import com.ibm.ram.repository.web.task.ActionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Contains the navigation model.
 */
public class NavigationLinkManager {

    /**
     * The faces servlet extension.
     */
    public static final String FACES_SUFFIX = ".faces";

    /*
     * The top level navigation model (not including children).
     */
    private List topLinks;

    /*
     * The navigation model (including children) with the link view path as the
     * key value.
     */
    private Map linkMap;

    /*
     * The actions available that result in a return to the library.
     */
    private final ActionType[] ACTIONS_VIEW_CANCEL = new ActionType[] {
            ActionType.ACTION_LIBRARY_VIEW, ActionType.ACTION_SUBMIT_VIEW,
            ActionType.ACTION_SUBMIT_CANCEL, ActionType.ACTION_BULK_OP_VIEW,
            ActionType.ACTION_BULK_OP_CLOSE };

    /*
     * Actions available from the search results page.
     */
    private final ActionType[] ACTIONS_SEARCH = new ActionType[] {
            ActionType.ACTION_LIBRARY_ADD_ALL_SEARCH,
            ActionType.ACTION_LIBRARY_VIEW,
            ActionType.ACTION_SUBMIT_ADD_ALL_SEARCH,
            ActionType.ACTION_SUBMIT_VIEW, ActionType.ACTION_SUBMIT_CANCEL,
            ActionType.ACTION_BULK_OP_ADD_ALL_SEARCH,
            ActionType.ACTION_BULK_OP_VIEW, ActionType.ACTION_BULK_OP_CLOSE };

    /*
     * Actions available from the asset details page.
     */
    private final ActionType[] ACTIONS_ASSET_DETAILS = new ActionType[] {
            ActionType.ACTION_LIBRARY_ADD_ASSET,
            ActionType.ACTION_LIBRARY_VIEW,
            ActionType.ACTION_SUBMIT_ADD_ASSET,
            ActionType.ACTION_SUBMIT_CANCEL, ActionType.ACTION_SUBMIT_VIEW,
            ActionType.ACTION_BULK_OP_ADD_ASSET,
            ActionType.ACTION_BULK_OP_CLOSE, ActionType.ACTION_BULK_OP_VIEW };

    /**
     * Create a <code>NavigationLinkManager</code>.
     */
    public NavigationLinkManager() {
        // The ACTIONS_* arrays are instance field initializers, which Java runs before this
        // constructor body, so buildLinkModel sees them already filled rather than null. The model
        // must be built first: buildLinkMap iterates topLinks, which stays null until
        // buildLinkModel assigns it, so swapping these two calls would throw a
        // NullPointerException.
        buildLinkModel();
        // Flattens the finished tree. An addChild call made after this point would not reach
        // linkMap, because nothing in the class rebuilds the map.
        buildLinkMap();
    }

    /*
     * Build the top link model.
     */
    private void buildLinkModel() {

        // A fresh list on each call. Only the five links added below go into it; every other link
        // is reachable only as a descendant of one of them.
        topLinks = new ArrayList();

        /*
         * Create all the available navigation model links.
         */
        final INavigationLink home = new DefaultNavigationLink(
                "navigation_home", "/home.faces", ACTIONS_VIEW_CANCEL);
        // Built with the same page path as myAssetsSummary, which becomes its only child.
        // buildLinkMap puts a parent before its children, so if both links report that path as
        // their view id, the map entry ends up pointing at myAssetsSummary rather than at this top
        // link.
        final INavigationLink myAssets = new DefaultNavigationLink(
                "navigation_mam", "/myAssets/summary.faces", ACTIONS_VIEW_CANCEL); //$NON-NLS-1$

        // Uses the six-argument overload: label key, path, actions array, then three flags.
        // communities later becomes the parent of communityProfile and is also set as that link's
        // default parent.
        final INavigationLink communities = new DefaultNavigationLink(
                "navigation_communities", "/communities/index.faces", ACTIONS_VIEW_CANCEL, true, false, true); //$NON-NLS-1$ //$NON-NLS-2$

         // The only link built as a SearchNavigationLink and the only one given ACTIONS_SEARCH. It
         // ends up as the parent of assetDetails, delete, submit and bulkOperation, and as the
         // default parent of assetDetails.
         final INavigationLink search = new SearchNavigationLink(
                "navigation_search", "/search/index.faces", ACTIONS_SEARCH); //$NON-NLS-1$

        // Created here but not added to topLinks. It is reachable only as a child of search, so it
        // and its whole wizard subtree enter linkMap through that branch. It uses the three-flag
        // overload with no actions array.
        final INavigationLink submit = new DefaultNavigationLink(
                "navigation_submit", "/submit/simple.faces", false, true, false);

        // Unlike the other roots, administration carries a render test built from two entitlement
        // literals, passed between the path and the actions array.
        final INavigationLink admin = new DefaultNavigationLink(
                "navigation_administration", "/admin/index.faces", //$NON-NLS-1$
                new EntitlementsRenderTest(new Entitlement[]{
                        Entitlement.ADMIN_LITERAL, Entitlement.FORUM_ADMIN_LITERAL}),
                ACTIONS_VIEW_CANCEL, true, false, false);

        // Insertion order here is the order getLinkNavigationList returns the roots in, and the
        // order in which buildLinkMap visits them.
        topLinks.add(home);
        topLinks.add(myAssets);
        topLinks.add(communities);
        topLinks.add(search);
        topLinks.add(admin);

        // Wizards
        final INavigationLink submitDescribe = new UploadAssetNavigationLink(
                "submit_wiz_describe", "/submit/submitAssetInfo.faces", true, //$NON-NLS-1$ 
                false);
        // Each submit wizard step is an UploadAssetNavigationLink with its own /submit path. All
        // six become direct children of submit, added in the order describe, attach, categorize,
        // associate, confirm, success.
        final INavigationLink submitAttach = new UploadAssetNavigationLink(
                "submit_wiz_attach", "/submit/submitAssetFile.faces", true, //$NON-NLS-1$ 
                false);
        final INavigationLink submitCategorize = new UploadAssetNavigationLink(
                "submit_wiz_categorize", "/submit/submitAssetClassify.faces",  //$NON-NLS-1$ 
                        true, false);
        final INavigationLink submitAssociate = new UploadAssetNavigationLink(
                "submit_wiz_associate", "/submit/submitAssetRelationship.faces",  //$NON-NLS-1$ 
                        true, false);
        final INavigationLink submitConfirm = new UploadAssetNavigationLink(
                "submit_wiz_confirm", "/submit/submitAssetConfirm.faces", true, //$NON-NLS-1$ 
                false);
        // The success step passes false as its first flag, where the five preceding steps pass
        // true.
        final INavigationLink submitSuccess = new UploadAssetNavigationLink(
                "submit_wiz_success", "/submit/success.faces", false, false);  //$NON-NLS-1$

        // update is given the same path as updateDescribe, its first child. As with the my-assets
        // pair, if both report that path as their view id, the map entry is overwritten by
        // updateDescribe, which buildLinkMap reaches later.
        final INavigationLink update = new DefaultNavigationLink(
                "navigation_update", "/update/updateAssetInfo.faces", false, true, false); //$NON-NLS-1$ //$NON-NLS-2$

        // The update wizard reuses the submit wizard's label keys and differs only in its /update
        // paths, so each step still has a path distinct from its submit counterpart.
        final INavigationLink updateDescribe = new UploadAssetNavigationLink(
                "submit_wiz_describe", "/update/updateAssetInfo.faces", true, //$NON-NLS-1$ 
                false);
        final INavigationLink updateAttach = new UploadAssetNavigationLink(
                "submit_wiz_attach", "/update/updateAssetFile.faces", true, //$NON-NLS-1$ 
                false);
        final INavigationLink updateCategorize = new UploadAssetNavigationLink(
                "submit_wiz_categorize", "/update/updateAssetClassify.faces",  //$NON-NLS-1$ 
                        true, false);
        final INavigationLink updateAssociate = new UploadAssetNavigationLink(
                "submit_wiz_associate", "/update/updateAssetRelationship.faces",  //$NON-NLS-1$ 
                        true, false);
        final INavigationLink updateConfirm = new UploadAssetNavigationLink(
                "submit_wiz_confirm", "/update/updateAssetConfirm.faces", true, //$NON-NLS-1$ 
                false);
        final INavigationLink updateSuccess = new UploadAssetNavigationLink(
                "submit_wiz_success", "/update/success.faces", false, false);  //$NON-NLS-1$

        // publish is not a root. It sits under submit, and submit sits under search, so the
        // publish wizard steps are three levels below the search root.
        final INavigationLink publish = new DefaultNavigationLink(
                "navigation_publish_asset", "/publish/index.faces", false, true, false);  //$NON-NLS-1$

        // The publish steps use PublishAssetNavigationLink and follow the same flag pattern as the
        // upload wizards: true then false for each step, with the success step passing false
        // first.
        final INavigationLink publishAttach = new PublishAssetNavigationLink(
                "publish_wiz_attach", "/publish/publishAssetFile.faces", true, //$NON-NLS-1$ 
                false);
        final INavigationLink publishDestination = new PublishAssetNavigationLink(
                "publish_wiz_destination", "/publish/publishAssetDestination.faces",  //$NON-NLS-1$ 
                true, false);
        final INavigationLink publishCategorize = new PublishAssetNavigationLink(
                "publish_wiz_categorize", "/publish/publishAssetClassify.faces", true, false);  //$NON-NLS-1$
        final INavigationLink publishAssociate = new PublishAssetNavigationLink(
                "publish_wiz_associate", "/publish/publishAssetRelationship.faces",  //$NON-NLS-1$ 
                        true, false);
        final INavigationLink publishConfirm = new PublishAssetNavigationLink(
                "publish_wiz_confirm", "/publish/publishAssetConfirm.faces",  //$NON-NLS-1$ 
                true, false);
        final INavigationLink publishSuccess = new PublishAssetNavigationLink(
                "publish_wiz_success", "/publish/success.faces", false, false);  //$NON-NLS-1$

        // History-only links take just a label key and a path. The five built here are all placed
        // under home, with rcpHelp one level lower under help.
        final INavigationLink feedback = new HistoryOnlyNavigationLink(
                "navigation_feedback", "/feedback.faces");
        final INavigationLink about = new HistoryOnlyNavigationLink(
                "navigation_about", "/about.faces");
        final INavigationLink help = new HistoryOnlyNavigationLink(
                "navigation_help", "/help/index.faces");
        final INavigationLink rcpHelp = new HistoryOnlyNavigationLink(
                "navigation_help_rich", "/help/rcpInstallation.faces");
        final INavigationLink feeds = new HistoryOnlyNavigationLink(
                "navigation_feeds", "/feeds.faces");

        // Crumb-only twin of myAssets, with the same path and actions. It parents the remaining
        // my-assets pages, so those pages sit two levels below the myAssets root rather than one.
        final INavigationLink myAssetsSummary = new CrumbOnlyNavigationLink(
                "navigation_mam", "/myAssets/summary.faces", ACTIONS_VIEW_CANCEL);  //$NON-NLS-1$
        final INavigationLink myDownloadedAssets = new CrumbOnlyNavigationLink(
                "navigation_mam_downloads", "/myAssets/downloaded.faces");
        final INavigationLink mySubscriptions = new CrumbOnlyNavigationLink(
                "navigation_mam_subscriptions", "/myAssets/subscriptions.faces");  //$NON-NLS-1$
        final INavigationLink myTags = new CrumbOnlyNavigationLink(
                "navigation_mam_tags", "/myAssets/tags.faces");
        final INavigationLink taggedAssets = new CrumbOnlyNavigationLink(
                "navigation_mam_tagged", "/myAssets/tagged.faces");  //$NON-NLS-1$
        final INavigationLink toDos = new HistoryOnlyNavigationLink(
                "navigation_mam_tasks", "/myAssets/todo.faces");
        final INavigationLink preferences = new DefaultNavigationLink(
                "navigation_mam_preferences", "/myAssets/userPreferences.faces", false, false, true);  //$NON-NLS-1$
        final INavigationLink requestAccess = new DefaultNavigationLink(
                "navigation_mam_request_access", "/myAssets/repositoryTeamSpaces.faces", false, false, true);  //$NON-NLS-1$

        // communityProfile shares the communities label key but has its own path. It is added as a
        // child of communities further down, and it is also given communities as its default
        // parent right away.
        final INavigationLink communityProfile = new DefaultNavigationLink(
                "navigation_communities", "/community/index.faces", false, true, false);  //$NON-NLS-1$ //$NON-NLS-2$
        // Besides this call, setDefaultParent is used only once more: search becomes the default
        // parent of assetDetails.
        communityProfile.setDefaultParent(communities);
        // CommunityNavigationLink is used for the overview, configuration, forums, statistics and
        // audit pages, each through a different constructor overload. The remaining community
        // pages are plain DefaultNavigationLinks, except the forum page, which is a
        // CommunityForumNavigationLink.
        final INavigationLink communityOverview = new CommunityNavigationLink(
                "navigation_community_overview", "/community/overview.faces", true, false, true);  //$NON-NLS-1$ 
        final INavigationLink editCommunitySection = new DefaultNavigationLink(
                "navigation_community_overview", "/community/editSection.faces");  //$NON-NLS-1$
        final INavigationLink communityConfiguration = new CommunityNavigationLink(
                "navigation_admin_repos_config",  //$NON-NLS-1$
                "/community/communityConfiguration.faces");  //$NON-NLS-1$
        final INavigationLink communityLifecycles = new DefaultNavigationLink(
                "navigation_admin_teamspace_review", "/community/lifecycles.faces", false, false, true);  //$NON-NLS-1$
        final INavigationLink communityLifecycle = new DefaultNavigationLink(
                "navigation_lifecycle", "/community/lifecycle.faces", false, false, true);  //$NON-NLS-1$
        final INavigationLink communityReviewProcess = new DefaultNavigationLink(
                "navigation_review_process", "/community/reviewProcess.faces", false, false, true);  //$NON-NLS-1$
        final INavigationLink communityTypes = new DefaultNavigationLink(
                "navigation_admin_repos_types", "/community/communityAssetTypes.faces", false, false, true);    //$NON-NLS-1$ //$NON-NLS-2$
        final INavigationLink communityAssetType = new DefaultNavigationLink(
                "navigation_admin_repos_type", "/community/communityModifyAssetType.faces", false, false, true); //$NON-NLS-1$ //$NON-NLS-2$
        final INavigationLink communityUserGroups = new DefaultNavigationLink(
                "navigation_admin_teamspace_users_group", "/community/userGroups.faces", false, false, true);  //$NON-NLS-1$ 
        // communityUserGroups and communityUserGroup share a label key and differ only by path;
        // the second becomes a child of the first.
        final INavigationLink communityUserGroup = new DefaultNavigationLink(
                "navigation_admin_teamspace_users_group", "/community/userGroup.faces", false, false, true);  //$NON-NLS-1$ //$NON-NLS-2$
        final INavigationLink communitySchemas = new DefaultNavigationLink(
                "navigation_admin_repos_category_schemas", "/community/communitySchemas.faces", false, false, true);  //$NON-NLS-1$ //$NON-NLS-2$
        final INavigationLink communitySchema = new DefaultNavigationLink(
                "navigation_admin_repos_category_schema", "/community/communitySchema.faces", false, false, true);  //$NON-NLS-1$ //$NON-NLS-2$
        final INavigationLink communityForums = new CommunityNavigationLink(
                "navigation_asset_details_forums", "/community/forums.faces");  //$NON-NLS-1$
        // The only CommunityForumNavigationLink. It parents the create-topic and topic pages, and
        // the topic page in turn parents the post page.
        final INavigationLink communityForum = new CommunityForumNavigationLink(
                "navigation_asset_details_topics", "/community/discussionForum.faces", false, false, true);   //$NON-NLS-1$
        final INavigationLink createCommunityTopic = new DefaultNavigationLink(
                "navigation_asset_details_discussion", "/community/createTopic.faces", false, false, true);  //$NON-NLS-1$
        final INavigationLink communityTopic = new DefaultNavigationLink(
                "navigation_asset_details_discussion", "/community/discussionTopic.faces", false, false, true);  //$NON-NLS-1$
        final INavigationLink communityPost = new DefaultNavigationLink(
                "navigation_asset_details_post", "/community/discussionPost.faces", false, false, true);   //$NON-NLS-1$
        final INavigationLink communityStatistics = new CommunityNavigationLink(
                "navigation_community_statistics", "/community/communityStatistics.faces");  //$NON-NLS-1$ //$NON-NLS-2$
        // Audit takes a render test built from the administrator literal alone, whereas the
        // administration root uses both the administrator and forum-administrator literals.
        final INavigationLink communityAudit = new CommunityNavigationLink(
                "navigation_community_audit", "/community/communityAudit.faces", new EntitlementsRenderTest(new Entitlement[]{Entitlement.ADMIN_LITERAL}), ACTIONS_VIEW_CANCEL, true, false, false);  //$NON-NLS-1$ 

        // assetDetails is an AssetDetailNavigationLink with the asset-detail action set. It is
        // placed under search and also gets search as its default parent on the next line.
        final INavigationLink assetDetails = new AssetDetailNavigationLink(
                "navigation_asset_details", "/assetDetail/index.faces",  //$NON-NLS-1$ //$NON-NLS-2$
                ACTIONS_ASSET_DETAILS);
        assetDetails.setDefaultParent(search);
        final INavigationLink generalDetails = new DefaultNavigationLink(
                "navigation_asset_details_general", "/assetDetail/generalDetails.faces",  //$NON-NLS-1$ //$NON-NLS-2$
                ACTIONS_ASSET_DETAILS);
        final INavigationLink content = new DefaultNavigationLink(
                "navigation_asset_details_content", "/assetDetail/content.faces",  //$NON-NLS-1$ //$NON-NLS-2$
                ACTIONS_ASSET_DETAILS);
        // Ratings, forums, lifecycle review and review are the asset-detail tabs that each carry
        // their own render test class. The other tabs take only a label, a path, the actions array
        // and, for some, flags.
        final INavigationLink ratings = new DefaultNavigationLink(
                "navigation_asset_details_ratings", "/assetDetail/ratings.faces",  //$NON-NLS-1$ //$NON-NLS-2$
                new RatingEntitlementRenderTest(), ACTIONS_ASSET_DETAILS, true, false, false);
        final INavigationLink forums = new DefaultNavigationLink(
                "navigation_asset_details_forums", "/assetDetail/forums.faces",  //$NON-NLS-1$ //$NON-NLS-2$
                new ForumEntitlementRenderTest(), ACTIONS_ASSET_DETAILS, true, false, true);
        final INavigationLink lifecycleReview = new DefaultNavigationLink(
                "navigation_asset_details_lifecycle_review", "/assetDetail/review.faces", //$NON-NLS-1$ //$NON-NLS-2$
                new LifecycleReviewRenderTest(), ACTIONS_ASSET_DETAILS, true, false, false);
        // Permissions takes the actions array followed by three flags, with no render test.
        final INavigationLink assetPermissions = new DefaultNavigationLink(
                "navigation_asset_details_permissions",  //$NON-NLS-1$
                "/assetDetail/permissions.faces", ACTIONS_ASSET_DETAILS, false, true, true);  //$NON-NLS-1$
        final INavigationLink review = new DefaultNavigationLink(
                "navigation_asset_details_review", "/assetDetail/assetReview.faces",  //$NON-NLS-1$ //$NON-NLS-2$
                new ReviewEntitlementRenderTest(), ACTIONS_ASSET_DETAILS, true, false,false);
        final INavigationLink metrics = new DefaultNavigationLink(
                "navigation_asset_details_statistics",  //$NON-NLS-1$
                "/assetDetail/metrics.faces", ACTIONS_ASSET_DETAILS, true, true, false);  //$NON-NLS-1$
        final INavigationLink downloads = new DefaultNavigationLink(
                "navigation_asset_details_statistics_downloads",  //$NON-NLS-1$
                "/assetDetail/downloads.faces", ACTIONS_ASSET_DETAILS); //$NON-NLS-1$
        final INavigationLink relatedAssets = new DefaultNavigationLink(
                "section_related_assets", "/assetDetail/relatedAssets.faces",  //$NON-NLS-1$ //$NON-NLS-2$
                ACTIONS_ASSET_DETAILS);
        final INavigationLink assetAudit = new DefaultNavigationLink(
                "navigation_asset_activity", "/assetDetail/audit.faces", ACTIONS_ASSET_DETAILS);  //$NON-NLS-1$
        final INavigationLink searchHistory = new DefaultNavigationLink(
                "navigation_asset_details_statistics_search",  //$NON-NLS-1$
                "/assetDetail/searchHistory.faces", ACTIONS_ASSET_DETAILS);  //$NON-NLS-1$
        final INavigationLink createTopic = new DefaultNavigationLink(
                "navigation_asset_details_discussion",  //$NON-NLS-1$
                "/assetDetail/createTopic.faces", false, false, true);  //$NON-NLS-1$
        final INavigationLink discussionTopic = new DefaultNavigationLink(
                "navigation_asset_details_discussion",  //$NON-NLS-1$
                "/assetDetail/discussionTopic.faces", false, false, true);  //$NON-NLS-1$
        final INavigationLink discussionPost = new DefaultNavigationLink(
                "navigation_asset_details_post",  //$NON-NLS-1$
                "/assetDetail/discussionPost.faces", false, false, true);  //$NON-NLS-1$
        // discussionCategory is the asset-level counterpart of communityForum: a
        // ForumNavigationLink whose children are createTopic and discussionTopic, with
        // discussionPost one level further down.
        final INavigationLink discussionCategory = new ForumNavigationLink(
                "navigation_asset_details_topics", //$NON-NLS-1$
                "/assetDetail/discussionForum.faces", false, false, true); 
        // delete and download are history-only links; delete is placed under search and download
        // under assetDetails.
        final INavigationLink delete = new HistoryOnlyNavigationLink(
                "navigation_asset_details_delete", "/assetDetail/deleteAssetSuccess.faces");  //$NON-NLS-1$
        final INavigationLink download = new HistoryOnlyNavigationLink(
                "navigation_asset_details_download_releate", "/assetDetail/downloadRelated.faces");//$NON-NLS-1$

        /*
         * Build the hierarchy model.
         */
        home.addChild(feedback);
        // From here on, each addChild call fixes one parent-child edge, and getMenuLinks reads
        // these children lists. If getChildren keeps insertion order, the order of calls on a
        // given parent is the order its children appear in a menu.
        home.addChild(about);
        home.addChild(help);
        // rcpHelp is a grandchild of home, so it reaches linkMap only when the recursion descends
        // into help.
        help.addChild(rcpHelp);
        home.addChild(feeds);
        // myAssets gets a single child. The other my-assets pages sit one level lower under
        // myAssetsSummary, and taggedAssets and requestAccess sit one level lower again.
        myAssets.addChild(myAssetsSummary);
        myAssetsSummary.addChild(toDos);
        myAssetsSummary.addChild(myDownloadedAssets);
        myAssetsSummary.addChild(mySubscriptions);
        myAssetsSummary.addChild(myTags);
        myAssetsSummary.addChild(preferences);
        myTags.addChild(taggedAssets);
        preferences.addChild(requestAccess);

        // Community branch: communityProfile is the single child of communities and parents the
        // overview, configuration, forums, statistics and audit pages. Configuration in turn
        // parents the types, user groups, schemas and lifecycles pages.
        communities.addChild(communityProfile);
        communityProfile.addChild(communityOverview);
        communityOverview.addChild(editCommunitySection);
        communityProfile.addChild(communityConfiguration);
        communityConfiguration.addChild(communityTypes);
        communityTypes.addChild(communityAssetType);
        communityConfiguration.addChild(communityUserGroups);
        communityUserGroups.addChild(communityUserGroup);
        communityConfiguration.addChild(communitySchemas);
        communitySchemas.addChild(communitySchema);
        communityConfiguration.addChild(communityLifecycles);
        communityLifecycles.addChild(communityLifecycle);
        communityLifecycles.addChild(communityReviewProcess);
        communityProfile.addChild(communityForums);
        communityForums.addChild(communityForum);
        communityForum.addChild(createCommunityTopic );
        communityForum.addChild(communityTopic);
        communityTopic.addChild(communityPost);
        communityProfile.addChild(communityStatistics);
        communityProfile.addChild(communityAudit);

        
        /*
         * Administration
         */

        // Repositories
        final INavigationLink adminRepositoryGroups = new DefaultNavigationLink(  //$NON-NLS-1$
                "navigation_admin_repos_teamspaces", "/admin/communities.faces", false, false, true);   //$NON-NLS-1$
        // Most repository administration pages use the three-flag overload, passing false, false,
        // true.
        final INavigationLink adminAssetTypes = new DefaultNavigationLink(
                "section_asset_types", "/admin/repository/types.faces", false,  //$NON-NLS-1$ 
                false, true);
        final INavigationLink adminLibraries = new DefaultNavigationLink(
                "section_libraries", "/admin/repository/libraries.faces", false, false, true);    //$NON-NLS-1$ //$NON-NLS-2$
        final INavigationLink adminAssetCategories = new DefaultNavigationLink(  //$NON-NLS-1$ //$NON-NLS-2$
                "navigation_admin_repos_category_schemas",  //$NON-NLS-1$
                "/admin/repository/categories.faces", false, false, true);  //$NON-NLS-1$
        final INavigationLink adminAssetRelationships = new DefaultNavigationLink(
                "navigation_admin_repos_relationships",  //$NON-NLS-1$
                "/admin/repository/relationships.faces", false, false, true);  //$NON-NLS-1$
        final INavigationLink adminAssetAttributes = new DefaultNavigationLink(
                "navigation_admin_repos_attributes",  //$NON-NLS-1$
                "/admin/repository/attributes.faces", false, false, true);  //$NON-NLS-1$
        final INavigationLink adminCustomExtensions = new DefaultNavigationLink(
                "navigation_admin_repos_custom_extensions",  //$NON-NLS-1$
                "/admin/repository/customExtensions.faces", false, false, true);  //$NON-NLS-1$
        final INavigationLink adminLicenseManagement = new DefaultNavigationLink(
                "navigation_admin_license_management",  //$NON-NLS-1$
                "/admin/repository/licenseManagement.faces", false, false, true);     //$NON-NLS-1$ //$NON-NLS-2$
        final INavigationLink adminUserLicenseAssignment = new DefaultNavigationLink(
                "navigation_admin_user_assignment",  //$NON-NLS-1$
                "/admin/repository/userLicenseAssignment.faces", false, false, true);   //$NON-NLS-1$ //$NON-NLS-2$
        final INavigationLink adminRepositoryTools = new DefaultNavigationLink(
                "navigation_admin_repos_tools",  //$NON-NLS-1$
                "/admin/repository/tools.faces", false, false, true);  //$NON-NLS-1$
        final INavigationLink adminConfiguration = new DefaultNavigationLink(
                "navigation_admin_repos_config",  //$NON-NLS-1$
                "/admin/repository/configuration.faces", false, false, true);  //$NON-NLS-1$
        final INavigationLink adminRepositoryAdministrators = new DefaultNavigationLink(
                "navigation_admin_repos_administrators",  //$NON-NLS-1$
                "/admin/repository/administrators.faces", false, false, true);  //$NON-NLS-1$
        // The metrics dashboard passes false for all three flags, unlike the neighbouring
        // repository pages, which pass true last.
        final INavigationLink adminMetrics = new DefaultNavigationLink(
                "navigation_admin_metrics",  //$NON-NLS-1$
                "/admin/metrics/dashboard.faces", false, false, false);  //$NON-NLS-1$  
        final INavigationLink adminSearchRules = new DefaultNavigationLink(
                "navigation_admin_index_rules",  //$NON-NLS-1$
                "/admin/repository/search/rules.faces", false, false, true);    //$NON-NLS-1$ //$NON-NLS-2$
        final INavigationLink crossServerCommunication = new DefaultNavigationLink(
                "navigation_admin_repos_cross_server_communication",  //$NON-NLS-1$
                "/admin/repository/crossServerCommunication.faces", false, false, true);  //$NON-NLS-1$

        // Repository status
        final INavigationLink adminStatus = new DefaultNavigationLink(  //$NON-NLS-1$ //$NON-NLS-2$
                "navigation_admin_repos_status",  //$NON-NLS-1$
                "/admin/repository/status.faces");  //$NON-NLS-1$
        // Repository status, session status and web-service session status share one label key and
        // differ only by path; all three become children of adminRepositoryTools.
        final INavigationLink sessionStatus = new DefaultNavigationLink(  //$NON-NLS-1$ //$NON-NLS-2$
                "navigation_admin_repos_status",  //$NON-NLS-1$
                "/admin/repository/sessionStatus.faces");  //$NON-NLS-1$
        final INavigationLink wsSessionStatus = new DefaultNavigationLink(  //$NON-NLS-1$ //$NON-NLS-2$
                "navigation_admin_repos_status",  //$NON-NLS-1$
                "/admin/repository/wsSessionStatus.faces");  //$NON-NLS-1$

        // Category editor
        final INavigationLink adminCategoryEditor = new DefaultNavigationLink(
                "navigation_admin_repos_category_schema",  //$NON-NLS-1$
                "/admin/repository/modifyCategory.faces");  //$NON-NLS-1$

        // Asset type editor
        final INavigationLink adminAssetType = new DefaultNavigationLink(
                "navigation_admin_repos_types_definition",  //$NON-NLS-1$
                "/admin/repository/modifyAssetType.faces", false, false, true);  //$NON-NLS-1$

        // Library editor
        final INavigationLink adminLibrary = new DefaultNavigationLink(
                "navigation_admin_repos_library",  //$NON-NLS-1$
                "/admin/repository/modifyLibrary.faces");  //$NON-NLS-1$

        // Import library
        final INavigationLink adminRepositoryImportLibrary = new DefaultNavigationLink(
                "navigation_admin_repos_tools",  //$NON-NLS-1$
                "/admin/repository/importLibrary.faces", false, false, true);  //$NON-NLS-1$
        // Import library
        final INavigationLink adminRepositoryImportLibrarySuccess = new DefaultNavigationLink(
                "navigation_admin_repos_tools",  //$NON-NLS-1$
                "/admin/repository/importLibrarySuccess.faces", false, false, true);  //$NON-NLS-1$
        // Delete asset type
        final INavigationLink adminDeleteAssetType = new DefaultNavigationLink(
                "navigation_admin_delete_asset_type",  //$NON-NLS-1$
                "/admin/repository/confirmDeleteType.faces", false, false, true);   //$NON-NLS-1$ //$NON-NLS-2$
        
        // Teamspaces
        final INavigationLink adminGroups = new DefaultNavigationLink(
                "navigation_admin_teamspace",  //$NON-NLS-1$
                "/admin/group/index.faces", false, true, false);            //$NON-NLS-1$ //$NON-NLS-2$
 

        // Users
        final INavigationLink adminUsers = new DefaultNavigationLink(
                "navigation_admin_teamspace_users",  //$NON-NLS-1$
                "/admin/group/users.faces", new EntitlementRenderTest(  //$NON-NLS-1$ 
                        Entitlement.ADMIN_LITERAL));
        // The teamspace user pages use a three-argument overload with a single-entitlement
        // EntitlementRenderTest. adminGroupRoles and a few other group pages use the same test
        // followed by three flags.
        final INavigationLink adminUserGroupDetail = new DefaultNavigationLink(
                "navigation_admin_teamspace_users_group",  //$NON-NLS-1$
                "/admin/group/userGroupDetail.faces", new EntitlementRenderTest(  //$NON-NLS-1$ 
                        Entitlement.ADMIN_LITERAL));
        final INavigationLink adminUserGroupSearch = new DefaultNavigationLink(
                "navigation_admin_teamspace_users_group_search",  //$NON-NLS-1$
                "/admin/group/userGroupSearch.faces", new EntitlementRenderTest(  //$NON-NLS-1$
                        Entitlement.ADMIN_LITERAL));
        final INavigationLink adminEditUser = new DefaultNavigationLink(
                "navigation_admin_teamspace_user",  //$NON-NLS-1$
                "/admin/group/userRoles.faces"); //$NON-NLS-1$

        // Group roles
        final INavigationLink adminGroupRoles = new DefaultNavigationLink(
                "navigation_admin_teamspace_roles",  //$NON-NLS-1$
                "/admin/group/groupRoles.faces", new EntitlementRenderTest(  //$NON-NLS-1$ 
                Entitlement.ADMIN_LITERAL), true, false, true);
      
          // Group users roles editor
        final INavigationLink adminRoleEntitlments = new DefaultNavigationLink(
                "navigation_admin_teamspace_roles_permissions",  //$NON-NLS-1$
                "/admin/group/roleEntitlements.faces", new EntitlementRenderTest(  //$NON-NLS-1$ 
                Entitlement.ADMIN_LITERAL));

        // Group schema views
        final INavigationLink adminGroupSchemasAssetTypes = new DefaultNavigationLink(
                "navigation_admin_teamspace_schemas_assettypes",  //$NON-NLS-1$
                "/admin/group/communityAssetTypes.faces", new EntitlementRenderTest(  //$NON-NLS-1$ 
                Entitlement.ADMIN_LITERAL), true, false,true);
        final INavigationLink adminGroupSchemasAssetType = new DefaultNavigationLink(
                "navigation_admin_teamspace_schemas_assettype",  //$NON-NLS-1$
                "/admin/group/communityModifyAssetType.faces", new EntitlementRenderTest(  //$NON-NLS-1$ 
                Entitlement.ADMIN_LITERAL));
        final INavigationLink adminGroupSchemasCategories = new DefaultNavigationLink(
                "navigation_admin_teamspace_schemas_categories",  //$NON-NLS-1$
                "/admin/group/communityCategories.faces", new EntitlementRenderTest(  //$NON-NLS-1$ 
                Entitlement.ADMIN_LITERAL), true, false, true);
        final INavigationLink adminGroupSchemasCategory = new DefaultNavigationLink( 
                "navigation_admin_teamspace_schemas_catagory",  //$NON-NLS-1$
                "/admin/group/communityModifyCategory.faces", new EntitlementRenderTest(  //$NON-NLS-1$ 
                Entitlement.ADMIN_LITERAL));

        // Group asset review editor
        final INavigationLink adminGroupReview = new DefaultNavigationLink(
                "navigation_admin_teamspace_review",  //$NON-NLS-1$
                "/admin/group/review.faces", new EntitlementRenderTest(  //$NON-NLS-1$ 
                Entitlement.ADMIN_LITERAL), true, false,true);
        final INavigationLink adminGroupCreateReview = new DefaultNavigationLink(
                "navigation_admin_teamspace_review_create",  //$NON-NLS-1$
                "/admin/group/createReview.faces");  //$NON-NLS-1$
        // adminGroupCreateReview, adminCommunityWorkflows, adminCommunityLifecycle and
        // configureSOALifeCycle share one label key and are all children of adminGroupReview.
        final INavigationLink adminCommunityWorkflows = new DefaultNavigationLink(
        				"navigation_admin_teamspace_review_create", "/admin/group/workflows.faces"); //$NON-NLS-1$  
        final INavigationLink adminCommunityLifecycle = new DefaultNavigationLink(
        		    "navigation_admin_teamspace_review_create", "/admin/group/lifecycleEditor.faces"); //$NON-NLS-1$  
        final INavigationLink configureSOALifeCycle = new DefaultNavigationLink(
                "navigation_admin_teamspace_review_create", "/admin/group/configureLifecycle.faces"); //$NON-NLS-1$              
        
        // Group repositories pages
        final INavigationLink adminGroupRepos = new DefaultNavigationLink(
                "navigation_admin_teamspace_problems",  //$NON-NLS-1$
                "/admin/group/forumMapping.faces", true, false, true);            //$NON-NLS-1$
        final INavigationLink adminGroupConfigureProblems = new DefaultNavigationLink(  //$NON-NLS-1$
                "navigation_admin_teamspace_problems_config",  //$NON-NLS-1$
                "/admin/group/configureProblems.faces");  //$NON-NLS-1$
        final INavigationLink adminGroupConfigureProblemsQuery = new DefaultNavigationLink(  //$NON-NLS-1$
                "navigation_admin_teamspace_cq_query",  //$NON-NLS-1$
                "/admin/group/editProblemsQuery.faces");  //$NON-NLS-1$
         final INavigationLink adminGroupCreateBugzillaRepo = new DefaultNavigationLink(  //$NON-NLS-1$
               "navigation_admin_teamspace_cq_connection",  //$NON-NLS-1$
               "/admin/group/editBugzillaRepo.faces");  //$NON-NLS-1$
         // The connections page. It becomes the parent of five repository editor pages built just
         // below.
         final INavigationLink adminGroupWSRRRepo = new DefaultNavigationLink(
               "navigation_admin_teamspace_connections",        //$NON-NLS-1$
               "/admin/group/connections.faces", true, false, true);            //$NON-NLS-1$
         final INavigationLink adminGroupCreateCQRepo = new DefaultNavigationLink(  //$NON-NLS-1$
               "navigation_admin_teamspace_cq_repos",        //$NON-NLS-1$
               "/admin/group/editCQRepo.faces");  //$NON-NLS-1$
         final INavigationLink adminGroupCreateCustomReviewRepo = new DefaultNavigationLink(  //$NON-NLS-1$
               "navigation_admin_teamspace_custom_review_repos",        //$NON-NLS-1$
               "/admin/group/editCustomReviewRepo.faces");  //$NON-NLS-1$               
         final INavigationLink adminGroupCreateWSRRRepo = new DefaultNavigationLink(  //$NON-NLS-1$
               "navigation_admin_teamspace_wsrr_connection",        //$NON-NLS-1$
               "/admin/group/editWSRRRepo.faces");   //$NON-NLS-1$
         final INavigationLink adminGroupCreateCCMDBRepo = new DefaultNavigationLink(  //$NON-NLS-1$
               "navigation_admin_teamspace_ccmdb_connection",        //$NON-NLS-1$
               "/admin/group/editCCMDBRepo.faces");   //$NON-NLS-1$
         // adminGroupCreateJazzRepo reuses the label key of adminGroupCreateWSRRRepo and differs
         // only by path.
         final INavigationLink adminGroupCreateJazzRepo= new DefaultNavigationLink(  //$NON-NLS-1$
               "navigation_admin_teamspace_wsrr_connection",        //$NON-NLS-1$
               "/admin/group/editJazzRepo.faces");  //$NON-NLS-1$
          // Advanced search xml editor
        final INavigationLink adminSearchRuleXML= new DefaultNavigationLink(  //$NON-NLS-1$
               "navigation_admin_index_rules_XML",        //$NON-NLS-1$
               "/admin/repository/search/xml.faces");   //$NON-NLS-1$
         // The only link whose path is under /secure; it is attached directly to search.
         final INavigationLink bulkOperation= new DefaultNavigationLink(  //$NON-NLS-1$
               "navigation_bulk_operation",        //$NON-NLS-1$
               "/secure/bulkOperation.faces", false, false, true);  //$NON-NLS-1$

        // Asset-detail branch: these tabs, plus download, update and assetPermissions, are direct
        // children of assetDetails. metrics parents the downloads, audit, search history and
        // related assets pages.
        assetDetails.addChild(generalDetails);
        assetDetails.addChild(content);
        assetDetails.addChild(lifecycleReview);
        assetDetails.addChild(ratings);
        assetDetails.addChild(forums);
        assetDetails.addChild(review);
        assetDetails.addChild(metrics);
        metrics.addChild(downloads);
        metrics.addChild(assetAudit);
        metrics.addChild(searchHistory);
        metrics.addChild(relatedAssets);
        assetDetails.addChild(download);
        assetDetails.addChild(update);        
        assetDetails.addChild(assetPermissions);
        // publish is attached to submit before the submit wizard steps further down. If
        // getChildren keeps insertion order, publish therefore comes first among submit's
        // children.
        submit.addChild(publish);
        publish.addChild(publishAttach);
        publish.addChild(publishDestination);
        publish.addChild(publishCategorize);
        publish.addChild(publishAssociate);
        publish.addChild(publishConfirm);
        publish.addChild(publishSuccess);
       
        // The asset forum chain runs forums, discussionCategory, then the topic pages, then the
        // post page, four levels below assetDetails at its deepest.
        forums.addChild(discussionCategory);
        discussionCategory.addChild(createTopic); 
        discussionCategory.addChild(discussionTopic);
        discussionTopic.addChild(discussionPost);

        // search parents assetDetails, delete, submit and bulkOperation. Every asset-detail,
        // submit, update and publish page therefore enters linkMap through this root.
        search.addChild(assetDetails);
        search.addChild(delete);
        search.addChild(submit);
        search.addChild(bulkOperation);

        // Fourteen direct children of administration. If insertion order is kept, the metrics
        // dashboard comes first in the menu.
        admin.addChild(adminMetrics);
        admin.addChild(adminRepositoryGroups);
        admin.addChild(adminAssetTypes);
        admin.addChild(adminLibraries);
        admin.addChild(crossServerCommunication);
        admin.addChild(adminAssetCategories);
        admin.addChild(adminAssetRelationships);
        admin.addChild(adminAssetAttributes);
        admin.addChild(adminCustomExtensions);
        admin.addChild(adminLicenseManagement);
        admin.addChild(adminRepositoryTools);
        admin.addChild(adminConfiguration);
        admin.addChild(adminRepositoryAdministrators);
        admin.addChild(adminSearchRules);

      
        // The teamspace branch hangs under adminRepositoryGroups rather than directly under admin,
        // so teamspace pages such as adminUsers sit three levels below the administration root.
        adminRepositoryGroups.addChild(adminGroups);
        adminGroups.addChild(adminUsers);
        adminGroups.addChild(adminGroupRoles);
        adminGroups.addChild(adminGroupSchemasCategories);
        adminGroups.addChild(adminGroupSchemasAssetTypes);
        adminGroups.addChild(adminGroupReview);
        adminGroups.addChild(adminGroupRepos);
        adminGroups.addChild(adminGroupWSRRRepo);
        adminUsers.addChild(adminUserGroupDetail);
        adminUsers.addChild(adminUserGroupSearch);        
        adminGroupSchemasAssetTypes.addChild(adminGroupSchemasAssetType);
        adminGroupSchemasCategories.addChild(adminGroupSchemasCategory);
        adminUsers.addChild(adminEditUser);
        adminGroupRoles.addChild(adminRoleEntitlments);
        adminGroupReview.addChild(adminGroupCreateReview);
        adminGroupReview.addChild(adminCommunityWorkflows); 
        adminGroupReview.addChild(adminCommunityLifecycle);
        adminGroupReview.addChild(configureSOALifeCycle);
        adminGroupRepos.addChild(adminGroupConfigureProblems);
        adminGroupRepos.addChild(adminGroupCreateBugzillaRepo);
        adminGroupRepos.addChild(adminGroupConfigureProblemsQuery);
        adminGroupWSRRRepo.addChild(adminGroupCreateWSRRRepo);
        adminGroupWSRRRepo.addChild(adminGroupCreateCCMDBRepo);
        adminGroupWSRRRepo.addChild(adminGroupCreateCQRepo);
        adminGroupWSRRRepo.addChild(adminGroupCreateCustomReviewRepo);
        adminGroupWSRRRepo.addChild(adminGroupCreateJazzRepo);
        // adminGroupCreateCQRepo and adminGroupCreateCustomReviewRepo are already children of
        // adminGroupWSRRRepo, so they now have two parents. buildLinkMap reaches each of them
        // twice and simply puts the same link under the same key again. getMenuLinks lists them
        // under whichever of the two parents is on the path.
        adminGroupCreateReview.addChild(adminGroupCreateCQRepo);
        adminGroupCreateReview.addChild(adminGroupCreateCustomReviewRepo);
        // The submit wizard steps follow publish among submit's children.
        submit.addChild(submitDescribe);
        submit.addChild(submitAttach);
        submit.addChild(submitCategorize);
        submit.addChild(submitAssociate);
        submit.addChild(submitConfirm);
        submit.addChild(submitSuccess);
        
        // The update wizard hangs under update, which itself sits under assetDetails, so these
        // steps are three levels below search.
        update.addChild(updateDescribe);
        update.addChild(updateAttach);
        update.addChild(updateCategorize);
        update.addChild(updateAssociate);
        update.addChild(updateConfirm);
        update.addChild(updateSuccess);

        // Each editor page is a child of the list page it opens from: the category editor under
        // categories, the type editor and delete confirmation under asset types.
        adminAssetCategories.addChild(adminCategoryEditor);
        adminAssetTypes.addChild(adminAssetType);
        adminAssetTypes.addChild(adminDeleteAssetType);
        // The advanced search XML editor is attached under the asset type editor, not under
        // adminSearchRules, so its menu and map placement follow the asset-type branch.
        adminAssetType.addChild(adminSearchRuleXML);
        // The three status pages and the two import-library pages are all direct children of the
        // tools page.
        adminRepositoryTools.addChild(adminStatus);
        adminRepositoryTools.addChild(sessionStatus);
        adminRepositoryTools.addChild(wsSessionStatus);
        adminRepositoryTools.addChild(adminRepositoryImportLibrary);
        adminRepositoryTools.addChild(adminRepositoryImportLibrarySuccess);

      
        // The library editor is the only child of the libraries page.
        adminLibraries.addChild(adminLibrary);
        
        // User license assignment is the only child of license management.
        adminLicenseManagement.addChild(adminUserLicenseAssignment);
    }

    /*
     * Build the map that allows lookup into the link model.
     */
    private void buildLinkMap() {
        // Recreated on each call. It is built once from the constructor and afterwards only read,
        // by getLinkByViewId.
        linkMap = new HashMap();

        // Walks only the roots. Links reach the map solely through the recursive overload, so a
        // link not reachable from topLinks would never be found by getLinkByViewId.
        final Iterator iter = topLinks.iterator();
        while (iter.hasNext()) {
            final INavigationLink link = (INavigationLink) iter.next();
            buildLinkMap(link);
        }
    }

    /*
     * Build the sub model part of the link map.
     */
    private void buildLinkMap(INavigationLink link) {
        // Pre-order traversal: a link is put before its children. When a descendant reports the
        // same view id, HashMap.put replaces the ancestor's entry, so the deeper link wins.
        linkMap.put(link.getViewId(), link);
        // The recursion follows getChildren with no visited set. A link shared by two parents is
        // simply put twice, but a cycle in the addChild calls would recurse until a
        // StackOverflowError.
        final Iterator iterator = link.getChildren().iterator();
        while (iterator.hasNext()) {
            INavigationLink child = (INavigationLink) iterator.next();
            buildLinkMap(child);
        }
    }

    /**
     * Get the list of navigation links that are registered with this
     * navigation link manager.
     * 
     * @return The list of {@link INavigationLink navigation
     * links}.
     */
    public List getLinkNavigationList() {
        // Returns the field itself, not a copy. A caller that adds or removes entries changes the
        // roots seen by later callers, yet linkMap, built only in the constructor, does not follow
        // such changes.
        return topLinks;
    }

    /**
     * Get the links of a page's menu: the children of each link on the page's path, from its top
     * link down to the page's own link.
     * 
     * @param link
     *            The navigation link of the page.
     * 
     * @return The list of {@link INavigationLink navigation links}, rendered
     *         or not.
     */
    public List getMenuLinks(INavigationLink link) {
        // Copied into a new list so that appending the page's own link does not alter whatever
        // list getParentChain hands back. A null link throws a NullPointerException here.
        final List path = new ArrayList(link.getParentChain());
        path.add(link);
        final List menu = new ArrayList();
        final Iterator iter = path.iterator();
        while (iter.hasNext()) {
            // Children of each link on the path are appended in path order. Example: if
            // assetDetails reports a chain holding just search, the menu is search's four children
            // followed by assetDetails's ten. A link with an empty chain yields only its own
            // children.
            menu.addAll(((INavigationLink) iter.next()).getChildren());
        }
        // Nothing is removed: a child listed under two links on the same path appears twice, and
        // no render test is consulted.
        return menu;
    }

    /**
     * Returns the navigation link for the provided page. This method will find
     * any navigation link that has registered for the provided page. If the
     * page is not register, null is returned.
     * 
     * @param viewId
     *            The JSP page id.
     * 
     * @return The navigation link the the provided page. This method returns
     *         null if the provided page is not recognized.
     */
    public INavigationLink getLinkByViewId(String viewId) {
        // A null viewId throws a NullPointerException here. Only a trailing .jsp is rewritten:
        // "/search/index.jsp" has 17 characters, substring(0, 13) keeps "/search/index", and
        // appending FACES_SUFFIX gives "/search/index.faces".
        if (viewId.endsWith(".jsp")) { //$NON-NLS-1$
            viewId = viewId.substring(0, viewId.length() - 4) + FACES_SUFFIX;
        }
        // Ids that already end in .faces, or in anything else, are looked up unchanged. An id that
        // no link registered, or one differing only in letter case, returns null.
        return (INavigationLink) linkMap.get(viewId);
    }

    public Map getJSLayers() {
        // Delegates to the JSLayers singleton on each call; this class caches nothing from it.
        return JSLayers.getInstance().getJSLayers();
    }

    public String getDojoDirectory() {
        // A static lookup on JSLayers that uses none of this class's navigation state.
        return JSLayers.getDojoDirectory();
    }

}
