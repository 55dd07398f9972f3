package com.ibm.ram.repository.web.task;

/**
 * The actions a page offers to a task the user is working on in the session: a library being
 * built, an asset being submitted or a bulk operation. Each action either adds assets to the task
 * or returns to it (view, cancel or close).
 */
public enum ActionType {

    /** Add all the assets of the search results to the library. */
    ACTION_LIBRARY_ADD_ALL_SEARCH,
    /** Add the asset shown to the library. */
    ACTION_LIBRARY_ADD_ASSET,
    /** Go back to the library. */
    ACTION_LIBRARY_VIEW,

    /** Relate all the assets of the search results to the asset being submitted. */
    ACTION_SUBMIT_ADD_ALL_SEARCH,
    /** Relate the asset shown to the asset being submitted. */
    ACTION_SUBMIT_ADD_ASSET,
    /** Go back to the asset being submitted. */
    ACTION_SUBMIT_VIEW,
    /** Give up choosing assets and go back to the asset being submitted. */
    ACTION_SUBMIT_CANCEL,

    /** Add all the assets of the search results to the bulk operation. */
    ACTION_BULK_OP_ADD_ALL_SEARCH,
    /** Add the asset shown to the bulk operation. */
    ACTION_BULK_OP_ADD_ASSET,
    /** Go back to the bulk operation. */
    ACTION_BULK_OP_VIEW,
    /** Close the bulk operation. */
    ACTION_BULK_OP_CLOSE
}
