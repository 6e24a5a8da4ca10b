/*
 * Kotlin forms of util.UrlUtils for the web view's Kotlin classes.
 */
package links

import android.webkit.WebResourceResponse
import util.UrlUtils

/** True for a non-null URL that UrlRules classifies as internal. */
fun String?.isAppUrl(): Boolean = UrlUtils.isAllowedUrl(this)

fun emptyResponse(): WebResourceResponse = UrlUtils.blockedResponse()
