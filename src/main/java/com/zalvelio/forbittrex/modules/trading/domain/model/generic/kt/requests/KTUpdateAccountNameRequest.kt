/*
 * Holds a requested account name and comment and checks their lengths, returning a localized error
 * message, else an empty string.
 */
package com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.requests

import app.util.StringResources
import com.zalvelio.forbittrex.R

class KTUpdateAccountNameRequest(val accountName: String, val comment: String) {
    fun validate(): String {
        // The name must be 3 to 25 characters and is checked first, so a 2-character name with a
        // 50-character comment reports only the name error.
        return when {
            accountName.length < 3 -> StringResources.getString(R.string.invalid_account_name_length_error)
            accountName.length > 25 -> StringResources.getString(R.string.invalid_account_name_length_error)
            comment.length > 40 -> StringResources.getString(R.string.invalid_account_comment_length_error)
            else -> ""
        }
    }
}
