/*
 * Implements ContactDataSourceBase over the device's Phone data table. The getters return fixed
 * ContactsContract column names and the Phone content URI, and type labels come from the
 * platform's Phone.getTypeLabel. Photos load two ways: loadPhotoById decodes the contact's photo
 * stream through the instance context, while loadScaledPhoto opens the full display photo through
 * the static appContext and shrinks it to 256 by 256. setContext must run before loadPhotoById or
 * registerContentObserver, since both use the instance context field.
 */
package app.contacts;

import JavaVoipCommonCodebaseItf.CLock;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import util.BatchScope;
import util.Logger;

import java.io.IOException;
import java.io.InputStream;

import keycollect.MobiCalls.R;

/**
 * Supplies the ContactsContract phone column names and URI, and loads contact photos. The static
 * appContext, which photo streams and observer registration use, is assigned in setContext and in
 * getTypeLabel.
 */
public class ContactDataSource extends ContactDataSourceBase {
    private Context context;
    private static Context appContext;

    /**
     * Reads the photo stream that ContactsContract returns for the contact's URI. When the contact
     * has no photo the stream is null and null is returned.
     */
    private Bitmap decodeContactPhoto(ContentResolver resolver, long contactId) throws IOException {
        Bitmap photo = null;
        InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(resolver, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));

        if (photoDataStream != null) {
            photo = BitmapFactory.decodeStream(photoDataStream);
            photoDataStream.close();
        }
        return photo;
    }

    /**
     * Builds contacts/<id>/display_photo under Contacts.CONTENT_URI. Returns an open stream, which
     * the caller must close, or null when appContext is unset or opening fails; an IOException
     * such as a missing photo file is swallowed here.
     */
    private InputStream openDisplayPhotoStream(long contactId) {
        Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
        Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(contactUri, contactId),
                ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        try {
            if (appContext != null) {
                AssetFileDescriptor fd = appContext.getContentResolver().openAssetFileDescriptor(photoUri, "r");

            /* The fd can be null, e.g. for an invalid contact or a contact without a photo */
                if (fd != null)
                    return fd.createInputStream();
            }

        } catch (IOException e) {
        }
        return null;
    }

    @Override
    public String getStarredColumn() {
        return ContactsContract.CommonDataKinds.Phone.STARRED;
    }

    @Override
    public String getContactIdColumn() {
        return ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
    }

    @Override
    public String getDisplayNameColumn() {
        return ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
    }

    @Override
    public String getNumberColumn() {
        return ContactsContract.CommonDataKinds.Phone.NUMBER;
    }

    @Override
    public String getTypeColumn() {
        return ContactsContract.CommonDataKinds.Phone.TYPE;
    }

    @Override
    public String getLabelColumn() {
        return ContactsContract.CommonDataKinds.Phone.LABEL;
    }

    @Override
    public Uri getContentUri() {
        return ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    }

    @Override
    public boolean isPrimaryType(int type) {
        // Only TYPE_CUSTOM counts as the primary type; every other phone type returns false.
        return type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
        // Also updates the static appContext, which all instances share, so the latest setContext
        // call on any instance wins.
        appContext = context;
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Without a context or the READ_CONTACTS permission no observer is registered
            if (appContext == null || ContextCompat.checkSelfPermission(appContext,
                    Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Logger.warn("PERMISSION", "["
                    + getClass().getName() + "] registerContentObserver() -> We've not been granted the READ_CONTACTS permission");
        }
        // notifyForDescendants is true, so changes under any raw contact URI also reach the
        // observer. Uses the instance context, which setContext must have set.
        context.getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true, observer);
    }

    @Override
    public String getTypeLabel(int type, Context context) {
        // The last context passed here or to setContext is the one used everywhere.
        appContext = context;
        String typeDescription = "";

        try {
            // An empty custom label is passed, so a TYPE_CUSTOM number gets the platform's generic
            // label for the type rather than its own text.
            typeDescription = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "").toString();

        } catch (Throwable t) {
            // The Throwable is logged through BatchScope under CLock, and the nested finally
            // releases the lock before the fallback label is read.
            CLock.getInstance().myLock();
            try {
                BatchScope.log(this, "%s", t);
            } finally {
                CLock.getInstance().myUnlock();
            }

            Logger.error("MobileVoip", "", t);
            // Any Throwable from the lookup yields the app's unspecified-type string instead of a
            // platform label.
            typeDescription = appContext.getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED);
        }
        return typeDescription;
    }


    @Override
    public Bitmap loadPhotoById(String id) {
        // A null or empty id returns null without touching the resolver. A non-numeric id throws
        // NumberFormatException, which is logged and also yields null.
        if (id != null && !id.isEmpty()) {

            long contactId = 0;
            try {
                contactId = Long.parseLong(id);

                return decodeContactPhoto(this.context.getContentResolver(), contactId);
            } catch (Throwable t) {
                Logger.error("mobilevoip", "", t);
            }
        }

        return null;
    }

    @Override
    public Bitmap loadScaledPhoto(String id) {
        Bitmap thumbnail = null;

        InputStream input = null;
        try {
            // Long.valueOf throws NumberFormatException for a null or non-numeric id, and the
            // catch below turns that into a null result.
            input = openDisplayPhotoStream(Long.valueOf(id));
            if (input != null) {
                thumbnail = BitmapFactory.decodeStream(input);

                // Scales to exactly 256 by 256 regardless of aspect ratio, with filtering off. If
                // decoding returned null this call throws, the catch swallows the exception and
                // null is returned.
                thumbnail = Bitmap.createScaledBitmap(thumbnail, 256, 256, false);
            }
        } catch (Exception t) {
        } finally {
            // Once the stream from openDisplayPhotoStream is open, it is closed here on every
            // path, and any IOException from close is ignored.
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
            }
        }
        return thumbnail;
    }
}
