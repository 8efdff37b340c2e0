/*
 * Relays a WebViewHost's chrome events: window close is dispatched with its session id, console
 * output goes to logcat, and new windows go to a temporary WebView. Geolocation and
 * camera/microphone prompts are first put to the native side, and only on a yes are they checked
 * against Android runtime permissions. Requests that need the activity leave their callbacks in
 * shared state keyed by request code, or in WebViewHost's single pending slots, until the result
 * returns.
 */
package app.bridge

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.Message
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import dev.mygo.MyGoNative
import messaging.MessageDispatcher
import messages.MessageBuilder

/**
 * Chrome client of a [WebViewHost]: forwards window, console, permission,
 * title and file chooser events.
 */
class BridgeChromeClient(val host: WebViewHost) : WebChromeClient() {
    override fun onCloseWindow(window: WebView) {
        val writer = BinaryMessageWriter()
        // Tag 32 followed by the session id reports the close.
        writer.writeTag(32L)
        writer.writeLong(host.sessionId)
        MessageDispatcher.dispatch(Looper.myLooper(), writer.toBytes())
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        // Only errors and warnings keep their level; every other level logs as INFO.
        val priority = when (consoleMessage.messageLevel()) {
            ConsoleMessage.MessageLevel.ERROR -> Log.ERROR
            ConsoleMessage.MessageLevel.WARNING -> Log.WARN
            else -> Log.INFO
        }
        Log.println(
                priority,
                "mygo",
                "console: ${consoleMessage.message()} (${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})"
        )
        // Returning true marks the message as handled, so WebView does not log it again.
        return true
    }

    override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            msg: Message
    ): Boolean {
        // A fresh WebView with UrlOverrideClient receives the new window through the transport;
        // sendToTarget completes the hand-off.
        val windowView = WebView(view.context)
        windowView.webViewClient = UrlOverrideClient(host, isUserGesture)
        val transport = msg.obj as WebView.WebViewTransport
        transport.webView = windowView
        msg.sendToTarget()
        return true
    }

    override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            callback: GeolocationPermissions.Callback
    ) {
        val response =
                MyGoNative.event(
                        MessageBuilder.permissionQuery(
                                host.sessionId,
                                listOf("geolocation"),
                                origin
                        ),
                        Looper.myLooper() == Looper.getMainLooper()
                )
        val reader = if (response == null) null else BinaryMessageWriter(response)
        // A null reply or a native refusal denies the origin without retaining the decision.
        if (reader == null || !reader.readBoolean()) {
            callback.invoke(origin, false, false)
            return
        }
        val permissions = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        )
        val geoCallback = GeoPermissionCallback(origin, callback)
        // Without an activity, the request is denied through the same callback.
        val activity = HostBridge.activity
        if (activity == null) {
            geoCallback.invoke(false)
            return
        }
        val missing = ArrayList<String>()
        for (permission in permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission)
            }
        }
        // If both location permissions are already held, the request is allowed at once.
        if (missing.isEmpty()) {
            geoCallback.invoke(true)
            return
        }
        // Each request gets its own code so the result finds its callback.
        val requestCode = ViewFactory.nextRequestCode
        // Advancing the shared counter keeps simultaneous requests from sharing a code.
        ViewFactory.nextRequestCode = requestCode + 1
        ViewFactory.permissionCallbacks[requestCode] = geoCallback
        activity.requestPermissions(missing.toTypedArray(), requestCode)
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        val kinds = ArrayList<String>()
        // Only video and audio capture are mapped; other resources don't appear in the query.
        for (resource in request.resources) {
            val kind =
                    when (resource) {
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> "camera"
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> "microphone"
                        else -> null
                    }
            if (kind != null) kinds.add(kind)
        }
        val response =
                MyGoNative.event(
                        MessageBuilder.permissionQuery(
                                host.sessionId,
                                kinds,
                                request.getOrigin().toString()
                        ),
                        Looper.myLooper() == Looper.getMainLooper()
                )
        val reader = if (response == null) null else BinaryMessageWriter(response)
        if (reader == null || !reader.readBoolean()) {
            request.deny()
            return
        }
        // Map each requested kind to its Android permission.
        val androidPermissions = ArrayList<String>(kinds.size)
        var i = 0
        while (i < kinds.size) {
            // kinds holds only "camera" or "microphone", so anything other than camera maps to
            // RECORD_AUDIO.
            androidPermissions.add(
                    if (kinds[i] == "camera") Manifest.permission.CAMERA
                    else Manifest.permission.RECORD_AUDIO
            )
            i++
        }
        // Permissions the app does not hold yet.
        val missing = ArrayList<String>()
        var j = 0
        while (j < androidPermissions.size) {
            val permission = androidPermissions[j]
            if (host.context.checkSelfPermission(permission) !=
                            PackageManager.PERMISSION_GRANTED
            ) missing.add(permission)
            j++
        }
        val activity = HostBridge.activity
        // If nothing is missing, the request is granted; without an activity it is denied;
        // otherwise it waits in WebViewHost.permissionRequest, a single slot that a newer request
        // overwrites.
        if (missing.isEmpty()) request.grant(captureResources(request))
        else if (activity == null) request.deny()
        else {
            WebViewHost.permissionRequest = request
            activity.requestPermissions(
                    missing.toTypedArray(),
                    28028
            )
        }
    }

    override fun onReceivedTitle(view: WebView, title: String?) {
        // The received title is ignored; refreshTitle takes the host.
        WebViewHost.refreshTitle(host)
    }

    override fun onShowFileChooser(
            view: WebView,
            callback: ValueCallback<Array<Uri>>,
            params: FileChooserParams
    ): Boolean {
        // Without an activity, returning false tells WebView the chooser was not shown.
        val activity = HostBridge.activity ?: return false
        // An earlier, unanswered chooser callback gets null, which cancels it, before the new one
        // is stored.
        WebViewHost.fileCallback?.onReceiveValue(null)
        WebViewHost.fileCallback = callback
        return try {
            // Multiple selection is allowed only in MODE_OPEN_MULTIPLE.
            activity.startActivityForResult(
                    params.createIntent().putExtra(
                            Intent.EXTRA_ALLOW_MULTIPLE,
                            params.mode == FileChooserParams.MODE_OPEN_MULTIPLE
                    ),
                    28027
            )
            true
        } catch (_: Exception) {
            // If the launch fails, the stored callback is cleared and false returns the request to
            // WebView.
            WebViewHost.fileCallback = null
            false
        }
    }

    companion object {
        /** The requested resources that are put to the native side and checked: camera and microphone. */
        fun captureResources(request: PermissionRequest): Array<String> = request.resources.filter {
            it == PermissionRequest.RESOURCE_VIDEO_CAPTURE || it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
        }.toTypedArray()
    }
}
