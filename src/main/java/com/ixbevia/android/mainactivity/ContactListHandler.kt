/*
 * Reads every contact e-mail row from the device's contacts provider and builds a list of name and
 * address maps. It then sends that list as JSON to the web page, which shows a contacts-import
 * popup with it.
 */
package com.ixbevia.android.mainactivity

import android.provider.ContactsContract
import com.ixbevia.android.MainActivity
import com.google.gson.GsonBuilder

fun MainActivity.getPhoneContacts() {
    val contactList = arrayListOf<Map<String, String?>>()
    val cr = contentResolver
    val uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI
    val projection = arrayOf(ContactsContract.CommonDataKinds.Email._ID, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA)
    // Rows whose address is empty are left out.
    val selection = ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''"
    // Contacts whose display name is not an e-mail address come first
    val sortOrder = "CASE WHEN "+ ContactsContract.CommonDataKinds.Email.DISPLAY_NAME +" NOT LIKE '%@%' THEN 1 ELSE 2 END, "+ ContactsContract.CommonDataKinds.Email.DISPLAY_NAME +", " + ContactsContract.CommonDataKinds.Email.DATA +" COLLATE NOCASE"
    val cur = cr.query(uri, projection, selection, null, sortOrder)

    if (cur != null) {
        if (cur.moveToFirst()) {
            do {
                // Column indexes follow the projection: 1 is the display name and 2 is the
                // address.
                val name = cur.getString(1)
                val emailAddress = cur.getString(2)
                val contact: Map<String, String?> = mapOf("name" to name, "email_address" to emailAddress)
                contactList.add(contact)
            } while (cur.moveToNext())
        }
    }
    cur?.close()

    // Gson turns the list into a JSON array of objects with "name" and "email_address" keys, and
    // that array is placed directly into the script.
    val gson = GsonBuilder().create()

    // If webView is null, nothing is sent and the list is dropped.
    webView?.evaluateJavascript(
        "emitter.emit('popup-show', {component: 'popup-contacts-import-finalize', contacts:" + gson.toJson(contactList) + "});",
        null
    )
}
