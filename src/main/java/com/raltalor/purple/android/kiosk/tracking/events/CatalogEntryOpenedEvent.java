/*
 * Tracks CATALOG_ENTRY_OPENED. A null entry sends the event without parameters; otherwise the
 * entry's id, name and publication name are added as optional parameters.
 */
package com.raltalor.purple.android.kiosk.tracking.events;

import com.raltalor.purple.android.catalog.db.catalog.CatalogEntry;
import com.raltalor.purple.android.tracking.action.AbstractActionEvent;

/**
 * An issue of the catalog was opened in the presenter.
 */
public class CatalogEntryOpenedEvent extends AbstractActionEvent {

    public CatalogEntryOpenedEvent(final CatalogEntry catalogEntry) {
        super("CATALOG_ENTRY_OPENED");
        if (catalogEntry != null) {
            putOptionalParameter("CONTENT_ID", catalogEntry.getId());
            putOptionalParameter("CONTENT_NAME", catalogEntry.getName());
            putOptionalParameter("PUBLICATION_NAME", catalogEntry.getPublication().getName());
        }
    }

}
