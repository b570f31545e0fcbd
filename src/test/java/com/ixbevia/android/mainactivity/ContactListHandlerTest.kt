/*
 * Checks that the page's request for device contacts ends in one JavaScript call to the page. The
 * DeviceContacts provider is registered under the contacts authority before the activity starts,
 * and it serves four e-mail rows from an in-memory SQLite table. The first test grants
 * READ_CONTACTS, calls getContacts through the bridge and lets the main looper run. It then
 * expects a popup listing only the rows that have an address, with Ann and carl ahead of the row
 * whose name is its own address. The second test leaves the permission ungranted, answers the
 * request with a denial and expects the rejected notice.
 */
package com.ixbevia.android.mainactivity

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import com.ixbevia.android.AppHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactListHandlerTest {
    /** The device's contacts: e-mail rows in SQLite, queried as the contacts provider would. */
    class DeviceContacts : ContentProvider() {
        /**
         * SQLiteDatabase.create(null) gives an in-memory database, so every provider instance
         * starts with the same four rows. The columns use the Email constants so that a query
         * projecting Email.DISPLAY_NAME and Email.DATA finds them.
         */
        private val db = SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE data (${Email._ID} INTEGER PRIMARY KEY, ${Email.DISPLAY_NAME} TEXT, ${Email.DATA} TEXT)")
            // The rows cover a name equal to its address, a lower-case name with a capitalized
            // address (kept as stored in the expected JSON), a name with an empty address that
            // must not appear, and an ordinary pair.
            for (row in listOf("zed@example.org" to "zed@example.org", "carl" to "Carl@example.org", "Bob" to "", "Ann" to "ann@example.org"))
                execSQL("INSERT INTO data (${Email.DISPLAY_NAME}, ${Email.DATA}) VALUES (?, ?)", arrayOf(row.first, row.second))
        }
        override fun onCreate() = true
        /**
         * The uri is ignored: every query reads the one data table, with the caller's projection,
         * selection, arguments and sort order passed on to SQLite.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
            db.query("data", projection, selection, args, null, null, sortOrder)
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun grantedContactsWithAddressesReachThePageNamedOnesFirst() {
        // Registering before AppHost.start lets the activity's content resolver find this provider
        // under ContactsContract.AUTHORITY.
        Robolectric.setupContentProvider(DeviceContacts::class.java, ContactsContract.AUTHORITY)
        val activity = AppHost.start().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        AppHost.bridge(activity.webView!!).getContacts()
        // The result reaches the WebView only after queued main-thread work has run, so the looper
        // is idled before the assertion.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("emitter.emit('popup-show', {component: 'popup-contacts-import-finalize', contacts:[" +
            "{\"name\":\"Ann\",\"email_address\":\"ann@example.org\"},{\"name\":\"carl\",\"email_address\":\"Carl@example.org\"}," +
            "{\"name\":\"zed@example.org\",\"email_address\":\"zed@example.org\"}]});", shadowOf(activity.webView).lastEvaluatedJavascript)
    }

    @Test
    fun refusedContactsGiveTheRejectedNotice() {
        val activity = AppHost.start().get()
        AppHost.bridge(activity.webView!!).getContacts()
        // With READ_CONTACTS not granted, getContacts asks for it, and the request holds exactly
        // that one permission.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions.single())
        // Passing back the same request code and permissions with PERMISSION_DENIED plays the
        // user's refusal into the activity. The expected call has no trailing semicolon, unlike
        // the popup call.
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("notification.showInfo(language.get('contacts_import_device_rejected'))",
            shadowOf(activity.webView).lastEvaluatedJavascript)
    }
}
