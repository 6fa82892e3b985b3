package com.miberen.mapapp

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import android.widget.Toast
import com.miberen.mapapp.model.BaseEntity
import com.miberen.mapapp.util.AppLog
import com.miberen.mapapp.util.DateUtil
import com.miberen.mapapp.util.FileUtils
import com.miberen.mapapp.util.ViewUtil
import java.io.File

/**
 * Provides helper functions for Intents.ACTION_SEND
 */
object ShareHelper {

    enum class ExportFormat {
        GPX,
        KML,
        KMZ,
        TCX,
        TEXT,
        JSON
    }

    /**
     * Build a file name for an export.
     *
     * @param format the [ExportFormat]
     * @param singular fallback if the name is missing or blank.
     * @param plural used if more than one item exists.
     * @param items the items to export.
     */
    @JvmStatic
    fun buildFileName(format: ExportFormat, singular: String, plural: String, items: List<BaseEntity>): String {
        // Only GPX, KML, KMZ and TEXT have an extension, so any other format throws
        // IllegalArgumentException before a name is built.
        val suffix = getExtension(format)

        if (items.isEmpty()) {
            return "Empty$suffix"
        }

        val size = items.size
        val baseName = if (size == 1) {
            items[0].name
        } else {
            "${size}_${plural}_${DateUtil.compactTimestamp()}"
        }

        // Covers both a single item whose name is null or blank and a multi-item name. With one
        // unnamed item and singular "track", this gives "track_<timestamp>".
        val name = if (baseName == null || baseName.trim { it <= ' ' }.isEmpty()) {
            "${singular}_${DateUtil.compactTimestamp()}"
        } else {
            FileUtils.removeInvalidChars(baseName)!!
        }

        // Keeps an item named "route.gpx" from becoming "route.gpx.gpx". The check is
        // case-sensitive, so "route.GPX" still gets ".gpx" appended.
        return if (name.endsWith(suffix)) {
            name
        } else {
            "$name$suffix"
        }
    }

    /**
     * In some cases not all mime types for all Android versions will be found.
     * For these cases return a fallback in form of a hardcoded mapping of file that extension
     * to a mime type.
     *
     * @param ext the file extension.
     * @return the mime type. Could also be null if the extension is not included in the mapping.
     */
    private fun getMimeTypeFromExtension(ext: String?): String? {
        // The platform table is asked first. The mapping below is used only when it has no entry.
        // Keys are lowercase and have no leading dot, which getMimeTypeFromName ensures.
        var result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)

        if (result != null) {
            return result
        }

        when (ext) {
            "gpx" -> result = "application/gpx+xml"
            "kml" -> result = "application/vnd.google-earth.kml+xml"
            "kmz" -> result = "application/vnd.google-earth.kmz"
            "xml" -> result = "application/xml"
            "txt" -> result = "text/plain"
            "zip" -> result = "application/zip"
            "pdf" -> result = "application/pdf"
        }

        return result
    }

    /**
     * Get the position of the [ExportFormat] in an array.
     */
    fun indexOf(formats: Array<ExportFormat>, format: ExportFormat): Int {
        for (i in formats.indices) {
            if (formats[i] == format) {
                return i
            }
        }
        // -1 means the format is not in the array.
        return -1
    }

    /**
     * Return the mime type for the uri.
     *
     * @param uri the uri holding all information
     * @return the mime type. Could be null
     */
    fun getMimeTypeFromUri(uri: Uri): String? {
        return getMimeTypeFromName(FileUtils.getExtensionFromName(uri.path))
    }

    /**
     * Return the corresponding file extension.
     *
     * @param format the [ExportFormat]
     * @return the extension
     */
    fun getExtension(format: ExportFormat): String {
        return when (format) {
            ShareHelper.ExportFormat.GPX -> ".gpx"
            ShareHelper.ExportFormat.KML -> ".kml"
            ShareHelper.ExportFormat.KMZ -> ".kmz"
            ShareHelper.ExportFormat.TEXT -> ".txt"
            else -> throw IllegalArgumentException("unknown format!")
        }
    }

    /**
     * Get the mime type for the file.
     *
     * @param file the file to check
     * @return the mime type string
     */
    fun getMimeTypeFromFile(file: File): String? {
        return getMimeTypeFromName(FileUtils.getFileExtension(file))
    }

    /**
     * Get the mime type from the file's extension. If no known mime type could be found "text/plain" returned.
     *
     * @param extension the files extension
     * @return the mime type as string
     * @see android.webkit.MimeTypeMap
     */
    fun getMimeTypeFromName(extension: String?): String? {
        if (extension != null) {
            var ext = extension
            // Lowercases and drops a leading dot, so ".GPX", "GPX" and "gpx" resolve alike.
            ext = ext.toLowerCase()
            if (ext.startsWith(".")) {
                ext = ext.substring(1)
            }
            var result = getMimeTypeFromExtension(ext)

            // An unknown extension falls back to text/plain. Null is returned only when no
            // extension was given.
            if (result == null) {
                result = "text/plain"
            }

            return result
        }
        return null
    }

    /**
     * Share a file from the given uri, using the mime type derived from the uri.
     *
     * @param ctx the context
     * @param uri The uri you want to share
     * @param chooserTitle The title displayed in the intent chooser
     */
    fun shareUri(ctx: Context, uri: Uri, chooserTitle: String) {
        val mime = getMimeTypeFromUri(uri)
        shareUriWithDetails(ctx, uri, chooserTitle, null, null, mime)
    }

    /**
     * A generic 'send' for any mime type.
     *
     * @param ctx the [Context] to use as a start point.
     * @param uri the [Uri] holding the data.
     * @param chooserTitle the title of the intent chooser.
     * @param subject the subject for the action.
     * @param text a small description of the 'send' actions content.
     * @param mimeType the files mime type.
     */
    fun shareUriWithDetails(ctx: Context, uri: Uri,
                            chooserTitle: String?, subject: String?, text: String?,
                            mimeType: String?) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            // Lets the receiving app read a content Uri it could not open by itself.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            type = mimeType
            subject?.also { putExtra(Intent.EXTRA_SUBJECT, subject) }
            text?.also { putExtra(Intent.EXTRA_TEXT, text) }
            putExtra(Intent.EXTRA_STREAM, uri)
        }

        try {
            ctx.startActivity(Intent.createChooser(shareIntent, chooserTitle))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
            AppLog.logException(e)
        }

    }

    /**
     * A simple text share intent using mime type text/plain.
     * @param ctx the current [Context]
     * @param chooserTitle the title for the intent
     * @param subject the subject of the 'share'
     * @param text the text to share
     */
    fun shareText(ctx: Context, chooserTitle: String, subject: String, text: String) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, text)
            type = "text/plain"
        }
        ctx.startActivity(Intent.createChooser(shareIntent, chooserTitle))
    }

    /**
     * A check if you can share text/plain with other apps.
     * @param activity the parent [Activity]
     * @return true if 'sharing' text/plain works.
     */
    fun canShareText(activity: Activity?): Boolean {
        if (activity != null) {
            // A finishing or destroyed activity always yields false, without querying the package
            // manager.
            if (activity.isFinishing) {
                return false
            }
            if (ViewUtil.INSTANCE.isActivityDestroyed(activity)) {
                return false
            }

            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            return intent.resolveActivityInfo(activity.packageManager, 0) != null
        }
        return false
    }

    /**
     * A check if Uri can be shared.
     * @param ctx the [Context]
     * @param uri the [Uri]
     * @return true if the Uri can be shared. Note that the return value (true) means is the mime-type of the Uri can be resolved to an activity.
     */
    fun canShareUri(ctx: Context, uri: Uri): Boolean {
        val intent = Intent(Intent.ACTION_SEND)
        val mimeType = getMimeTypeFromUri(uri)
        if (mimeType != null) {
            intent.type = mimeType
            // True only if some installed activity accepts ACTION_SEND for this mime type. Whether
            // the Uri itself is readable is not checked.
            return intent.resolveActivityInfo(ctx.packageManager, 0) != null
        }
        return false
    }

    /**
     * Provides nice formatted strings for [ExportFormat]s.
     *
     * @param ctx the context
     * @param formats the available formats
     * @return array of strings for available formats
     */
    fun getFormatLabels(ctx: Context, formats: Array<ExportFormat>): Array<String?> {
        return Array(formats.size) {
            formatLabel(ctx, formats[it])
        }
    }

    /**
     * Helper method getting an array of mime-types from an array of extensions.
     * If there wasn't a mime-type found, the mime-type won't be part of the result - meaning
     * that either the result is null (no mime-type found at all) OR filled with less items than the given one.
     *
     * @return the array of mime types.
     */
    fun getMimeTypes(fExts: Array<String>): Array<String>? {
        // Extensions without a mime type are dropped, so positions in the result need not match
        // fExts. An empty result becomes null, not an empty array.
        val mimeTypes = ArrayList<String>()
        for (ext in fExts) {
            val mimeType = getMimeTypeFromExtension(FileUtils.getExtensionFromName(ext))
            if (mimeType != null) {
                mimeTypes.add(mimeType)
            }
        }

        if (mimeTypes.isNotEmpty()) {
            return mimeTypes.toTypedArray()
        }
        return null
    }

    /**
     * Accepts the same formats as getExtension. Any other format throws.
     */
    private fun formatLabel(ctx: Context, value: ExportFormat): String? {
        return when (value) {
            ShareHelper.ExportFormat.GPX -> "GPX"
            ShareHelper.ExportFormat.KML -> "KML"
            ShareHelper.ExportFormat.KMZ -> "KMZ"
            ShareHelper.ExportFormat.TEXT -> "Text"
            else -> throw IllegalArgumentException("unknown format!")
        }
    }

    /**
     * Try to parse a geo uri like: geo:47.064167,15.464445?q=name
     * @param geoUri the geo uri as string.
     * @return if parsable return a valid location else null.
     */
    fun parseGeoUri(geoUri: String?): Location? {
        if (geoUri != null && geoUri.startsWith("geo:")) {

            // "geo:" alone is 4 characters, so at least one character must follow it.
            if (geoUri.trim { it <= ' ' }.length < 5) {
                return null
            }

            // For "geo:47.064167,15.464445?q=name", subStr is "47.064167,15.464445?q=name" and idx
            // is 19.
            val subStr = geoUri.substring(4)
            val idx = subStr.indexOf("?")

            val subStrArray = subStr.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (subStrArray.size < 2) {
                return null
            }
            val lonStr: String
            if (idx == -1) {
                lonStr = subStrArray[1]
            } else {
                // The second split part is "15.464445?q=name", and cutting it at '?' leaves
                // "15.464445".
                lonStr = subStrArray[1].substringBefore('?')
            }
            val lat = subStrArray[0].toDoubleOrNull() ?: return null
            val lon = lonStr.toDoubleOrNull() ?: return null
            var name: String? = null
            if (idx != -1) {
                //we also have a name!
                val nameSubStr = subStr.substring(idx + 1)
                val idxName = nameSubStr.indexOf("q=")
                if (idxName != -1) {
                    // Everything after "q=" becomes the name, here "name".
                    name = nameSubStr.substring(idxName + 2)
                }
            }

            val location = Location("geo")
            location.latitude = lat
            location.longitude = lon
            if (name != null) {
                // A blank name is not stored. The location is returned without extras.
                if (name.trim { it <= ' ' }.isNotEmpty()) {
                    val extras = Bundle()
                    extras.putString("qname", name)
                    location.extras = extras
                }
                return location
            }

            return location
        }
        return null
    }

    /**
     * Just a simple check if one of the available applications can open or 'view' the file submitted as uri.
     * Always false since Android 7 / Api 24.
     *
     * @param ctx the context
     * @param uri the uri to file to open / view.
     * @return true if any available application can handle the file.
     */
    fun canViewFile(ctx: Context, uri: Uri): Boolean {
        // From API 24 (N) on, this returns false for every Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return false
        }

        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, getMimeTypeFromUri(uri) ?: "*/*")
        return intent.resolveActivityInfo(ctx.packageManager, 0) != null
    }

    /**
     * Just a simple opening / viewing of a file (given via Uri).
     * @param ctx the context
     * @param uri the uri to file to open / view.
     */
    fun viewFile(ctx: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, getMimeTypeFromUri(uri) ?: "*/*")
        // FLAG_ACTIVITY_NEW_TASK lets the view be started from a non-Activity context.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            ctx.startActivity(intent)
        } catch (actNotFound: ActivityNotFoundException) {
            Toast.makeText(ctx, actNotFound.localizedMessage, Toast.LENGTH_LONG).show()
            AppLog.logDebug(actNotFound.localizedMessage)
        }

    }

    /**
     * Check it the content Uri is a export file format - currently
     * - gpx, kml, kmz and tcx are supported.
     * For 'content' Uris the display name is queried, otherwise the path is used.
     *
     * @param ctx the context
     * @param uri the Uri
     * @return a [ExportFormat] if the format is supported else null.
     */
    fun getFormatFromUri(ctx: Context?, uri: Uri?): ExportFormat? {
        ctx ?: return null
        uri ?: return null

        var name: String? = null
        // A content Uri's path need not carry the file name, so the provider's display name is
        // queried instead.
        if ("content" == uri.scheme) {
            ctx.contentResolver.query(uri, null, null, null, null)?.use {
                if (it.moveToFirst()) {
                    val i = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // If the cursor is empty or has no display name column, name stays null and
                    // the result is null.
                    if (i != -1) {
                        name = it.getString(i)
                    }
                }
            }
        } else {
            name = uri.path
        }

        return FileUtils.getExtensionFromName(name)?.let {
            // Matching ignores case, so "Track.GPX" maps to GPX. Only gpx, kml, kmz and tcx are
            // recognised.
            when (it.toLowerCase()) {
                "gpx" -> return ExportFormat.GPX
                "kml" -> return ExportFormat.KML
                "kmz" -> return ExportFormat.KMZ
                "tcx" -> return ExportFormat.TCX
                else -> return null
            }
        }
    }


}
