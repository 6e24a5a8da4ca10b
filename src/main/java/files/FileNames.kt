/*
 * File names and MIME types for downloads. normalizeMimeType reduces a Content-Type value to its
 * lower-case type/subtype, or application/octet-stream when there is none. resolveFileName takes the
 * given name, else the Content-Disposition file name (filename* before filename), else the URL's
 * last path segment, else the default name, and adds the MIME type's extension when the name has
 * none.
 */
package files

import android.net.Uri
import android.webkit.MimeTypeMap

private val MIME_TYPE = Regex("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+")
private val EXTENDED_FILENAME = Regex("(?i)(?:^|;)\\s*filename\\*\\s*=\\s*[^']*'[^']*'([^;\\s]+)")
private val FILENAME = Regex("(?i)(?:^|;)\\s*filename\\s*=\\s*(?:\"((?:\\\\.|[^\"\\\\])*)\"|([^;]+))")

fun String?.normalizeMimeType(): String =
    this?.substringBefore(';')?.trim()?.lowercase()?.takeIf { MIME_TYPE.matches(it) }
        ?: "application/octet-stream"

fun resolveFileName(
    name: String?,
    url: String,
    contentDisposition: String?,
    mimeType: String,
    defaultName: String,
): String {
    val fromDisposition =
        contentDisposition?.let { disposition ->
            EXTENDED_FILENAME.find(disposition)?.let { Uri.decode(it.groupValues[1]) }
                ?: FILENAME.find(disposition)?.let { match ->
                    match.groups[1]?.value?.replace(Regex("\\\\(.)"), "$1") ?: match.groupValues[2].trim()
                }
        }
    val chosen =
        listOf(name, fromDisposition, Uri.parse(url).lastPathSegment)
            .firstOrNull { !it.isNullOrBlank() }
            ?.trim() ?: defaultName
    if (chosen.substringAfterLast('.', "").isNotEmpty()) return chosen
    val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
    return if (extension.isNullOrEmpty()) chosen else "$chosen.$extension"
}
