/*
 * Declares what a contact source must supply: the column names and content URI to query, a context
 * to set, registration of a change observer, labels for number types, and photo loading by contact
 * id.
 */
package app.contacts;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Where the phone's contacts are read: their columns and URI, their change notices and photos.
 */
public abstract class ContactDataSourceBase {

    public abstract String getStarredColumn();

    public abstract String getContactIdColumn();

    public abstract String getDisplayNameColumn();

    public abstract String getNumberColumn();

    public abstract String getTypeColumn();

    public abstract String getLabelColumn();

    public abstract Uri getContentUri();

    public abstract boolean isPrimaryType(int type);

    public abstract void setContext(Context context);

    public abstract void registerContentObserver(ContentObserver observer);

    public abstract String getTypeLabel(int type, Context context);

    public abstract Bitmap loadPhotoById(String id);

    public abstract Bitmap loadScaledPhoto(String id);
}
