/*
 * Sends item JSON to a sync server as an HTTP POST on a background AsyncTask and hands the parsed
 * reply to callbacks on the main thread. sync shows a progress dialog first, then wraps the
 * caller's listeners so that either outcome dismisses the dialog before forwarding. postItem reads
 * the session token from SyncDatabase, writes the body, parses the response into a JSONObject and
 * records a change row when the reply has no errors. Every outcome is turned into an ApiResult,
 * and hasErrors and getErrorText read the reply's "errors" array.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.AsyncTask
import android.support.v4.app.FragmentActivity
import com.miberen.mapapp.ui.ProgressDialogFragment
import com.miberen.mapapp.util.AppLog
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Holds no per-request state; each request lives in its own AsyncTask created by postItem.
 */
class SyncItemsClient(ctx: Context) {

    /**
     * Supplies the session token that goes into the URL and stores change records after successful
     * posts.
     */
    private val syncDatabase: SyncDatabase = SyncDatabase.getInstance(ctx)

    /**
     * sends an item to the Sync server
     * @param activity The activity.
     * @param progressDialogMsgRes The progress dialog string resource id.
     * @param itemData The item's data. They must include 'inst_local_id'!
     * @param resultListener Listener to deal with the result.
     * @param errorListener Listener to deal with connection and server errors.
     */
    fun sync(activity: FragmentActivity, progressDialogMsgRes: Int, itemData: JSONObject, resultListener: JsonCallback,
             errorListener: ErrorCallback = MapWebService.ToastErrorHandler(activity.applicationContext)) {
        // The dialog is shown before the request starts; the two wrapping listeners below dismiss
        // it whichever callback fires.
        ProgressDialogFragment.launcher.show(activity, progressDialogMsgRes)
        createItem(itemData, SyncItemsClient.ProgressResultListener(activity, resultListener),
            SyncItemsClient.ProgressErrorListener(activity, errorListener))
    }

    /**
     * map action to code for storage in the DB
     */
    private fun actionCode(action: String): Int {
        // The code is stored by recordChange; an unknown action such as "itemFoo" gives -1.
        return when (action) {
            "itemCreate" -> 0
            "itemModify" -> 1
            "itemDelete" -> 2
            else -> -1
        }
    }

    /**
     * map item type to code for storage in the DB
     */
    private fun itemTypeCode(item: JSONObject?) : Int {
        // A null item, a missing "type" or a failed read all give -1; any other type string gives
        // 4, e.g. "route" -> 4 while "track" -> 2.
        if (item == null)
            return -1

        if (item.has("type") == false)
            return -1

        try {
            return when (item.getString("type")) {
                "waypoint" -> 0
                "track" -> 2
                else -> 4
            }
        } catch (e: JSONException) {
            AppLog.logException(e)
        }
        return -1
    }

    /**
     * POST an item to the server.
     * If the result has no errors and the action is one of the 3 CRUD-actions, the change(=action) will be recorded in the DB
     * @param action One of 'itemCreate' | 'itemDelete' | 'itemModify'
     * @param itemData The item data.
     * @param resultListener Listener to deal with the result.
     * @param errorListener Listener to deal with connection and server errors.
     */
    private fun postItem(action: String, itemData: JSONObject?, resultListener: JsonCallback, errorListener: ErrorCallback) {
        // doInBackground runs off the main thread and onPostExecute runs on the main thread, so
        // the listeners are always called there.
        object : AsyncTask<Void, Void, ApiResult>() {
            /**
             * Set on some failure paths; onPostExecute reads it only when the result is null.
             */
            private var errorMessage: String? = null

            override fun doInBackground(vararg params: Void): ApiResult? {
                var dataReader: BufferedReader? = null
                var urlConnection: HttpURLConnection? = null

                // Without a token no request is made and the caller gets NOT_SIGNED_IN.
                val sessionToken = syncDatabase.getSessionToken() ?: return ApiResult(ErrorCallback.ErrorType.NOT_SIGNED_IN, "Not signed in.")

                // The token is the last path segment, e.g. action "itemCreate" and token "abc" end
                // the URL with "/itemCreate/abc".
                val url = "https://sync.example/api/v1/$action/$sessionToken"
                // the session token is not written to the log
                AppLog.logDebug("url : " + url.removeSuffix(sessionToken) + "***")
                // The full item JSON is written to the debug log.
                AppLog.logDebug("post: " + (itemData?.toString() ?: "null"))

                try {
                    urlConnection = URL(url).openConnection() as HttpURLConnection

                    urlConnection.requestMethod = "POST"
                    urlConnection.doInput = true
                    urlConnection.doOutput = true

                    // With null data the POST is sent without a body.
                    if (itemData != null) {
                        val writer = BufferedWriter(OutputStreamWriter(urlConnection.outputStream, "UTF-8"))
                        writer.write(itemData.toString())
                        writer.flush()
                        writer.close()
                    }

                    // Reading responseCode sends the request and waits for the status line.
                    val responseCode = urlConnection.responseCode

                    // Only 200 and 201 are accepted; e.g. 204 or 404 returns OTHER without reading
                    // the body.
                    if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) {
                        errorMessage = "Unknown HTTP response code: $responseCode"
                        return ApiResult(ErrorCallback.ErrorType.OTHER, "An unknown error occurred")
                    }

                    dataReader = BufferedReader(InputStreamReader(urlConnection.inputStream))

                    // Lines are concatenated without newline characters before parsing.
                    var line = dataReader.readLine()
                    val sb = StringBuilder()
                    while (line != null) {
                        sb.append(line)
                        line = dataReader.readLine()
                    }

                    // A body that is not a JSON object throws JSONException, which the generic
                    // catch below turns into the final OTHER result.
                    val result = JSONObject(sb.toString())

                    if ((action === "itemCreate" || action === "itemDelete" || action === "itemModify")      // only for those actions
                        && itemData != null                                                                     // the client provided data
                        && hasErrors(result) == false                                                           // the result has no errors
                    ) {
                        val itemType = itemTypeCode(itemData)
                        // getLong throws if "inst_local_id" or "global_id" is absent, so a
                        // successful reply without them ends in the generic catch and no change is
                        // recorded.
                        val clientItemId = itemData.getLong("inst_local_id")
                        val serverItemId = result.getLong("global_id")
                        val actionCode = actionCode(action)

                        // The timestamp is the current wall-clock time in milliseconds.
                        syncDatabase.recordChange(itemType, serverItemId, clientItemId, actionCode, System.currentTimeMillis(), 0)
                    }

                    // A reply with a non-empty "errors" array becomes COMMUNICATION_ERROR with its
                    // messages joined by newlines, and still carries the JSON.
                    return if (hasErrors(result)) {
                        ApiResult(ErrorCallback.ErrorType.COMMUNICATION_ERROR, getErrorText(result), result)
                    } else {
                        ApiResult(result)
                    }
                } catch (e: IOException) {
                    // Covers failures while connecting, writing the body or reading the response.
                    errorMessage = "A network error occurred"
                    return ApiResult(ErrorCallback.ErrorType.OTHER, errorMessage)
                } catch (e: Exception) {
                    // Any other exception is logged, then finally runs and the method falls
                    // through to the generic OTHER result.
                    AppLog.logException(e)
                } finally {
                    // A failed close is only logged, so disconnect still runs.
                    try {
                        dataReader?.close()
                    } catch (e: IOException) {
                        AppLog.logException(e)
                    }
                    urlConnection?.disconnect()
                }
                return ApiResult(ErrorCallback.ErrorType.OTHER, "An unknown error occurred")
            }

            override fun onPostExecute(result: ApiResult?) {
                if (result != null) {
                    // NONE comes only from the one-argument constructor, so jsonResult is set;
                    // every error result built above has a message, since COMMUNICATION_ERROR is
                    // built only after hasErrors found at least one entry.
                    if (result.errorCode === ErrorCallback.ErrorType.NONE) {
                        resultListener.handleJson(result.jsonResult!!)
                    } else {
                        errorListener.onError(result.errorCode, result.errorMessage!!)
                    }
                } else if (errorMessage != null) {
                    errorListener.onError(ErrorCallback.ErrorType.OTHER, errorMessage!!)
                }
            }
        }.execute()
    }

    /**
     * post a new item to the server
     */
    private fun createItem(newItem: JSONObject, resultListener: JsonCallback, errorListener: ErrorCallback) {
        postItem("itemCreate", newItem, resultListener, errorListener)
    }

    /**
     * Either NONE with the parsed reply, or an error type with a message and optionally the reply.
     */
    private class ApiResult {
        val errorCode: ErrorCallback.ErrorType
        val jsonResult: JSONObject?
        val errorMessage: String?

        constructor(errorCode: ErrorCallback.ErrorType, errorMessage: String?, jsonResult: JSONObject? = null) {
            this.errorCode = errorCode
            this.errorMessage = errorMessage
            this.jsonResult = jsonResult
        }

        constructor(jsonResult: JSONObject) : this(ErrorCallback.ErrorType.NONE, null, jsonResult)
    }

    /**
     * Pulls "global_id" from a successful reply; a missing or non-numeric value reaches onGlobalId
     * as -1.
     */
    abstract class GlobalIdResultListener: JsonCallback {

        abstract fun onGlobalId(globalId: Long)

        override fun handleJson(result: JSONObject) {
            val globalId = if (result.has("global_id")) {
                try {
                    result.getLong("global_id")
                }catch(e: JSONException) {
                    AppLog.logException(e)
                    -1L
                }
            } else -1L

            onGlobalId(globalId)
        }
    }

    /**
     * Dismisses the progress dialog shown by sync before forwarding the reply.
     */
    private class ProgressResultListener(private val activity: FragmentActivity, private val resultListener: JsonCallback) : JsonCallback {

        override fun handleJson(result: JSONObject) {
            ProgressDialogFragment.launcher.dismiss(activity)
            resultListener.handleJson(result)
        }
    }

    /**
     * Dismisses the progress dialog shown by sync before forwarding the error.
     */
    private class ProgressErrorListener(private val activity: FragmentActivity, private val errorListener: ErrorCallback) : ErrorCallback {

        override fun onError(errorCode: ErrorCallback.ErrorType, errMsg: String) {
            ProgressDialogFragment.launcher.dismiss(activity)
            errorListener.onError(errorCode, errMsg)
        }
    }

    companion object {

        @Throws(JSONException::class)
        fun hasErrors(result: JSONObject): Boolean {
            // A missing "errors" key and an empty array both count as no errors.
            if (result.has("errors") == false) return false
            return result.getJSONArray("errors").length() > 0
        }

        @Throws(JSONException::class)
        fun getErrorText(result: JSONObject): String? {
            // org.json's getJSONArray throws when the key is missing, so callers check hasErrors
            // first.
            val errors = result.getJSONArray("errors") ?: return null

            val len = errors.length()

            if (len > 0) {
                val sb = StringBuilder()
                // E.g. ["a","b"] gives "a\nb"; an empty array gives null.
                for (i in 0..len - 1) {
                    sb.append(errors.getString(i))
                    if (i < len - 1) {
                        sb.append("\n")
                    }
                }
                return sb.toString()
            } else {
                return null
            }
        }
    }
}
