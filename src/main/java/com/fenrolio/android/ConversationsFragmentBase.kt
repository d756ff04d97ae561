/*
 * Declares the conversations fragment's arguments as properties kept under string keys in its
 * argument bundle. Each is created with a default, such as true for allowPermissionsBanner.
 */
package com.fenrolio.android

import com.fenrolio.android.main.MainActivityFragment

/**
 * Base for the conversations fragment, holding its arguments.
 */

open class ConversationsFragmentBase : MainActivityFragment() {
    var screenName by this.createArgsProperty("screenName", "ConversationsFragment")
    var allowPermissionsBanner by this.createArgsProperty("allowPermissionsBanner", true)
    var allowConversationSwipe by this.createArgsProperty("allowConversationSwipe", true)
    var skipFindContacts by this.createArgsProperty("skipFindContacts", false)
    var titleResource by this.createArgsProperty("titleResource", R.string.conversation_title)
}
