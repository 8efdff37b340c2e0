/*
 * Connects one WebViewHost's WebView to the native side. Lifecycle callbacks become binary
 * messages tagged with the host's viewId. Each message is either posted through
 * MessageDispatcher.post or sent synchronously through MyGoNative.event, whose flag is true only
 * on the main thread. shouldInterceptRequest answers allowed https .localhost requests: it
 * registers a PendingResponse in RequestRegistry under a fresh id, posts the request and blocks
 * until that response's latch opens or 60 seconds pass. Native may veto main-frame navigations to
 * web schemes, and every other scheme is handed to the system.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.collections.MapsKt;
import dev.mygo.MyGoNative;
import messaging.MessageDispatcher;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProxyWebViewClient extends WebViewClient {
    /**
     * This host's viewId tags every message. Its allowedHosts, pageVisible and context are read or
     * set here, and its state is resynced through WebViewHost.syncState after navigations.
     */
    public final WebViewHost owner;

    public ProxyWebViewClient(WebViewHost owner) {
        this.owner = owner;
    }

    @Override
    public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // Any history change, including a reload, only resyncs the host; the url and the reload
        // flag are null-checked but not otherwise used.
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        WebViewHost.syncState(this.owner);
    }

    @Override
    public final void onPageCommitVisible(WebView view, String url) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        // Sets both the host's pageVisible flag and the shared static HostBridge.isForeground;
        // this class never resets either one.
        this.owner.pageVisible = true;
        HostBridge.isForeground = true;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        WebViewHost webViewHost = this.owner;
        // Host state is resynced before the type 30 message, which carries only the viewId, is
        // posted.
        WebViewHost.syncState(webViewHost);
        long viewId = webViewHost.sessionId;
        BinaryMessageWriter writer = new BinaryMessageWriter();
        writer.writeType(30L);
        writer.writeLong(viewId);
        MessageDispatcher.post(Looper.myLooper(), writer.toByteArray());
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        WebViewHost webViewHost = this.owner;
        long viewId = webViewHost.sessionId;
        BinaryMessageWriter writer = new BinaryMessageWriter();
        writer.writeType(28L);
        writer.writeLong(viewId);
        writer.writeString(url);
        // The two start messages, type 28 and then type 29, both carry the viewId and url. They go
        // synchronously through MyGoNative.event one after the other, before the host is resynced,
        // and any reply bytes are ignored.
        MyGoNative.event(writer.toByteArray(), Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper()));
        BinaryMessageWriter writer2 = new BinaryMessageWriter();
        writer2.writeType(29L);
        writer2.writeLong(viewId);
        writer2.writeString(url);
        MyGoNative.event(writer2.toByteArray(), Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper()));
        WebViewHost.syncState(webViewHost);
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "r");
        Intrinsics.checkNotNullParameter(error, "e");
        // Only main-frame failures are reported; errors on subresources such as images or scripts
        // are dropped. The layout is type 31, viewId, failing url, error code widened to long, and
        // description.
        if (request.isForMainFrame()) {
            long viewId = this.owner.sessionId;
            String failingUrl = request.getUrl().toString();
            Intrinsics.checkNotNullExpressionValue(failingUrl, "toString(...)");
            long errorCode = error.getErrorCode();
            String description = error.getDescription().toString();
            Intrinsics.checkNotNullParameter(description, "description");
            BinaryMessageWriter writer = new BinaryMessageWriter();
            writer.writeType(31L);
            writer.writeLong(viewId);
            writer.writeString(failingUrl);
            writer.writeLong(errorCode);
            writer.writeString(description);
            byte[] message = writer.toByteArray();
            MessageDispatcher.post(Looper.myLooper(), message);
        }
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(detail, "detail");
        long viewId = this.owner.sessionId;
        // The reason is "crashed" when the renderer crashed and "killed" when the system ended it.
        // It is posted as type 34 with the viewId.
        String reason = detail.didCrash() ? "crashed" : "killed";
        BinaryMessageWriter writer = new BinaryMessageWriter();
        writer.writeType(34L);
        writer.writeLong(viewId);
        writer.writeString(reason);
        MessageDispatcher.post(Looper.myLooper(), writer.toByteArray());
        // Returning true reports the loss as handled, so the app process is not killed along with
        // the renderer.
        return true;
    }

    // Requests to allowed https *.localhost hosts are passed to the native side, which answers them.
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
            Intrinsics.checkNotNullParameter(view, "view");
            Intrinsics.checkNotNullParameter(request, "r");
            Uri url = request.getUrl();
            Intrinsics.checkNotNullExpressionValue(url, "getUrl(...)");
            String host = url.getHost();
            if (host == null || !Intrinsics.areEqual(url.getScheme(), "https") || !host.endsWith(".localhost")) {
                return null;
            }
            // This branch always runs after the check above. It strips the ten characters of
            // ".localhost", so "api.app.localhost" becomes "api.app".
            if (host.endsWith(".localhost")) {
                String trimmedHost = host.substring(0, host.length() - 10);
                Intrinsics.checkNotNullExpressionValue(trimmedHost, "substring(...)");
                host = trimmedHost;
            }
            // The host must equal an allowed host or be one of its subdomains.
            Set<String> allowedHosts = this.owner.allowedHosts;
            boolean allowed = false;
            // An empty set allows nothing. With allowedHosts {"app"}, "app" matches exactly and
            // "api.app" matches through the ".app" suffix. "myapp" does not match, because the
            // suffix includes the dot.
            if (allowedHosts == null || !allowedHosts.isEmpty()) {
                for (String allowedHost : allowedHosts) {
                    if (!host.equals(allowedHost)) {
                        String suffix = "." + allowedHost;
                        Intrinsics.checkNotNullParameter(suffix, "suffix");
                        if (!host.endsWith(suffix)) {
                            continue;
                        }
                    }
                    allowed = true;
                    break;
                }
            }
            if (!allowed) {
                return null;
            }
            long viewId = this.owner.sessionId;
            // Ids come from the shared AtomicLong, so requests on concurrent threads never share
            // one. The PendingResponse is stored under its id before the request message is
            // posted.
            long requestId = RequestRegistry.requestIds.incrementAndGet();
            PendingResponse pendingResponse = new PendingResponse();
            RequestRegistry.pendingRequests.put(requestId, pendingResponse);
            ArrayList headerList = new ArrayList();
            byte[] body = null;
            Map<String, String> requestHeaders = request.getRequestHeaders();
            Intrinsics.checkNotNullExpressionValue(requestHeaders, "getRequestHeaders(...)");
            for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                String headerName = header.getKey();
                String headerValue = header.getValue();
                if (headerName != null ? headerName.equalsIgnoreCase("X-MyGo-Body") : false) {
                    body = (byte[]) RequestRegistry.bodies.remove(headerValue);
                } else {
                    headerList.add(headerName);
                    headerList.add(headerValue);
                }
            }
            String method = request.getMethod();
            Intrinsics.checkNotNullExpressionValue(method, "getMethod(...)");
            String requestUrl = request.getUrl().toString();
            Intrinsics.checkNotNullExpressionValue(requestUrl, "toString(...)");
            // A missing header or an unknown key leaves body null. The bytes then go out empty,
            // and hasBody lets the receiver tell no body apart from an empty one.
            byte[] bodyBytes = body == null ? new byte[0] : body;
            boolean hasBody = body != null;
            // Layout after MessageDispatcher.create(36, viewId): request id, method, full url,
            // header list, body bytes, then the body flag.
            BinaryMessageWriter requestWriter = MessageDispatcher.create(36L, viewId);
            requestWriter.writeLong(requestId);
            requestWriter.writeString(method);
            requestWriter.writeString(requestUrl);
            requestWriter.writeStrings(headerList);
            requestWriter.writeBytes(bodyBytes);
            requestWriter.writeBoolean(hasBody);
            MessageDispatcher.post(Looper.myLooper(), requestWriter.toByteArray());
            // This thread blocks for up to 60 seconds. On timeout the pending entry is removed and
            // a type 37 cancel carrying the request id is sent synchronously. An empty 504 Gateway
            // Timeout is then returned.
            if (!pendingResponse.latch.await(60L, TimeUnit.SECONDS)) {
                RequestRegistry.pendingRequests.remove(Long.valueOf(requestId));
                BinaryMessageWriter cancelWriter = new BinaryMessageWriter();
                cancelWriter.writeType(37L);
                cancelWriter.writeLong(requestId);
                MyGoNative.event(cancelWriter.toByteArray(), Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper()));
                Map emptyHeaders = MapsKt.emptyMap();
                byte[] bytes = "".getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                return new WebResourceResponse("text/plain", "utf-8", 504, "Gateway Timeout", emptyHeaders, new ByteArrayInputStream(bytes));
            }
            // Content-Type is found by a case-insensitive scan of the native response headers, and
            // the first match wins. Without one, the type defaults to application/octet-stream.
            Iterable entries = pendingResponse.headers.entrySet();
            Intrinsics.checkNotNullExpressionValue(entries, "<get-entries>(...)");
            Iterator it = entries.iterator();
            Object contentTypeEntry = null;
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                Object item = it.next();
                String key = (String) ((Map.Entry) item).getKey();
                if (key != null ? key.equalsIgnoreCase("Content-Type") : false) {
                    contentTypeEntry = item;
                    break;
                }
            }
            Map.Entry entry = (Map.Entry) contentTypeEntry;
            String value;
            if (entry != null) {
                value = (String) entry.getValue();
            } else {
                value = null;
            }
            if (value == null) {
                value = "application/octet-stream";
            }
            // The mime type is the trimmed text before the first ';'. For example, "text/html;
            // charset=UTF-8" gives "text/html".
            int semicolon = StringsKt.indexOf(value, ';', 0, false);
            String mimeTypePart;
            if (semicolon == -1) {
                mimeTypePart = value;
            } else {
                mimeTypePart = value.substring(0, semicolon);
                Intrinsics.checkNotNullExpressionValue(mimeTypePart, "substring(...)");
            }
            String mimeType = StringsKt.trim(mimeTypePart).toString();
            // The charset is the trimmed first group of the first charset= match, which is "UTF-8"
            // in that example. Without one it stays null, and the response carries no encoding.
            Pattern charsetPattern = Pattern.compile("charset=([^;]+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            Intrinsics.checkNotNullExpressionValue(charsetPattern, "compile(...)");
            Matcher matcher = charsetPattern.matcher(value);
            Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
            Matcher matchResult;
            if (!matcher.find(0)) {
                matchResult = null;
            } else {
                matchResult = matcher;
            }
            String charsetOrNull = null;
            if (matchResult != null) {
                String charset = matchResult.group(1);
                if (charset != null) {
                    charsetOrNull = StringsKt.trim(charset).toString();
                }
            }

            int statusCode = pendingResponse.statusCode;
            // WebResourceResponse rejects status codes from 300 to 399, so a redirect such as 302
            // reaches the WebView as 200, with the native headers and body.
            if (300 <= statusCode && statusCode < 400) {
                statusCode = 200;
            }
            // For a 206, the first number of a Content-Range such as "bytes 100-199/1000" (100
            // here) becomes the body stream's skippable count. A missing or non-matching header
            // leaves it unchanged, and a number too large for a long sets it to 0.
            if (statusCode == 206) {
                Iterable rangeEntries = pendingResponse.headers.entrySet();
                Intrinsics.checkNotNullExpressionValue(rangeEntries, "<get-entries>(...)");
                Iterator rangeIterator = rangeEntries.iterator();
                Object contentRangeEntry = null;
                while (true) {
                    if (!rangeIterator.hasNext()) {
                        break;
                    }
                    Object next = rangeIterator.next();
                    String key = (String) ((Map.Entry) next).getKey();
                    if (key != null ? key.equalsIgnoreCase("Content-Range") : false) {
                        contentRangeEntry = next;
                        break;
                    }
                }
                Map.Entry rangeEntry = (Map.Entry) contentRangeEntry;
                String contentRange = rangeEntry != null ? (String) rangeEntry.getValue() : null;
                Pattern rangePattern = Pattern.compile("^\\s*bytes\\s+(\\d+)-", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                Intrinsics.checkNotNullExpressionValue(rangePattern, "compile(...)");
                if (contentRange == null) {
                    contentRange = "";
                }
                Matcher rangeMatcher = rangePattern.matcher(contentRange);
                Intrinsics.checkNotNullExpressionValue(rangeMatcher, "matcher(...)");
                Matcher rangeMatch;
                if (!rangeMatcher.find(0)) {
                    rangeMatch = null;
                } else {
                    rangeMatch = rangeMatcher;
                }
                if (rangeMatch != null) {
                    ChunkQueueInputStream responseBody = pendingResponse.body;
                    Long rangeStart = StringsKt.toLongOrNull(rangeMatch.group(1));
                    responseBody.skippable = rangeStart != null ? rangeStart.longValue() : 0L;
                }
            }

            String reasonPhrase;
            // Common codes get their standard reason phrase. Any other code, for example 418, gets
            // the text from MessageDispatcher.describe("Status ", code).
            switch (statusCode) {
                case 404:
                    reasonPhrase = "Not Found";
                    break;
                case 400:
                    reasonPhrase = "Bad Request";
                    break;
                case 500:
                    reasonPhrase = "Internal Server Error";
                    break;
                case 403:
                    reasonPhrase = "Forbidden";
                    break;
                case 204:
                    reasonPhrase = "No Content";
                    break;
                case 200:
                    reasonPhrase = "OK";
                    break;
                case 206:
                    reasonPhrase = "Partial Content";
                    break;
                case 304:
                    reasonPhrase = "Not Modified";
                    break;
                default:
                    reasonPhrase = MessageDispatcher.describe("Status ", statusCode);
                    break;
            }
            // The native headers are passed on unchanged, Content-Type included, and the body is
            // streamed from the pending response's ChunkQueueInputStream.
            return new WebResourceResponse(mimeType, charsetOrNull, statusCode, reasonPhrase, pendingResponse.headers, pendingResponse.body);
        } catch (Throwable thrown) {
            // Any throwable, including an InterruptedException from the latch wait, is rethrown
            // unchanged even though the method declares no checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Web schemes (http, https, about, data, blob, javascript) load in the WebView unless native
     * vetoes a main-frame navigation; subframe loads are never sent to native. Every other scheme,
     * or a url with no scheme, is opened through an ACTION_VIEW intent and never loaded here.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "r");
        Uri url = request.getUrl();
        String scheme = url.getScheme();
        if (scheme != null) {
            scheme = scheme.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(scheme, "toLowerCase(...)");
        } else {
            scheme = null;
        }
        WebViewHost webViewHost = this.owner;
        if (Intrinsics.areEqual(scheme, "http") || Intrinsics.areEqual(scheme, "https") || Intrinsics.areEqual(scheme, "about") || Intrinsics.areEqual(scheme, "data") || Intrinsics.areEqual(scheme, "blob") || Intrinsics.areEqual(scheme, "javascript")) {
            if (request.isForMainFrame()) {
                long viewId = webViewHost.sessionId;
                String target = url.toString();
                Intrinsics.checkNotNullExpressionValue(target, "toString(...)");
                boolean hasGesture = request.hasGesture();
                boolean isRedirect = request.isRedirect();
                BinaryMessageWriter writer = new BinaryMessageWriter();
                // Layout: type 25, viewId, url, then the flags true, hasGesture, isRedirect and
                // false. It is sent synchronously so that the reply can decide this call.
                writer.writeType(25L);
                writer.writeLong(viewId);
                writer.writeString(target);
                writer.writeBoolean(true);
                writer.writeBoolean(hasGesture);
                writer.writeBoolean(isRedirect);
                writer.writeBoolean(false);
                byte[] reply = MyGoNative.event(writer.toByteArray(), Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper()));
                // A null reply, or one whose first boolean is true, lets the navigation proceed.
                BinaryMessageWriter replyReader = reply != null ? new BinaryMessageWriter(reply) : null;
                // A reply that reads false blocks the navigation.
                if (replyReader != null && !replyReader.readBoolean()) {
                    return true;
                }
            }
        } else {
            try {
                // The current HostBridge.activity is preferred for starting the intent, falling
                // back to the host's own context.
                Context context = HostBridge.activity;
                if (context == null) {
                    context = webViewHost.context;
                }
                context.startActivity(new Intent("android.intent.action.VIEW", url));
                return true;
            } catch (Exception unused) {
                // A failure to open the link is swallowed and still reported as handled, so the
                // WebView never tries to load it.
                return true;
            }
        }
        return false;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast a no-op at run time, so the original throwable is what gets
        // thrown. The declared return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
