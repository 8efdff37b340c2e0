/*
 * Shared static state for WebView requests that the app serves itself. It holds a script that
 * reroutes page request bodies, a counter for request ids, pending responses by id, and uploaded
 * bodies by id. JsBridge.putBody fills the bodies map. completeRequest ends a pending response so
 * that its waiters and readers wake.
 */
package app.bridge;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RequestRegistry {
    /**
     * The script installs once per page, guarded by a window flag and by the bridge object being
     * present. It wraps fetch and async XMLHttpRequest so that non-GET/HEAD requests with a body
     * to https hosts ending in .localhost send the body through putBody as base64. Such requests
     * carry only the body id in an X-MyGo-Body header. Bytes are converted in 0x8000 slices to
     * keep String.fromCharCode.apply within argument limits. All other requests pass through
     * unchanged.
     */
    public static final String interceptorScript = "\n(() => {\n  if (!window.mygoAndroid || window.__mygoBodies) return;\n  window.__mygoBodies = true;\n  const app = (u) => { try { const x = new URL(u, location.href); return x.protocol === 'https:' && x.hostname.endsWith('.localhost'); } catch (e) { return false; } };\n  const put = (buf) => {\n    const b = new Uint8Array(buf);\n    let s = '';\n    for (let i = 0; i < b.length; i += 0x8000) s += String.fromCharCode.apply(null, b.subarray(i, i + 0x8000));\n    const id = Date.now().toString(36) + Math.random().toString(36).slice(2);\n    window.mygoAndroid.putBody(id, btoa(s));\n    return id;\n  };\n  const fetch0 = window.fetch;\n  window.fetch = async function (input, init) {\n    const req = new Request(input instanceof Request ? input.clone() : input, init);\n    if (!app(req.url) || req.method === 'GET' || req.method === 'HEAD' || req.body === null) return fetch0.call(this, input, init);\n    const headers = new Headers(req.headers);\n    headers.set('X-MyGo-Body', put(await req.arrayBuffer()));\n    return fetch0.call(this, req.url, { method: req.method, headers, credentials: req.credentials, cache: req.cache,\n      redirect: req.redirect, referrer: req.referrer, signal: req.signal, mode: req.mode });\n  };\n  const open0 = XMLHttpRequest.prototype.open, send0 = XMLHttpRequest.prototype.send;\n  XMLHttpRequest.prototype.open = function (method, url, async) {\n    this.__mygo = { method: String(method).toUpperCase(), url: String(url), async: async !== false };\n    return open0.apply(this, arguments);\n  };\n  XMLHttpRequest.prototype.send = function (body) {\n    const m = this.__mygo;\n    if (!m || !m.async || body == null || m.method === 'GET' || m.method === 'HEAD' || !app(m.url)) return send0.call(this, body);\n    const r = new Response(body), type = r.headers.get('content-type');\n    r.arrayBuffer().then((buf) => {\n      if (type) try { this.setRequestHeader('Content-Type', type); } catch (e) {}\n      this.setRequestHeader('X-MyGo-Body', put(buf));\n      send0.call(this);\n    });\n  };\n})();\n";
    public static final AtomicLong requestIds = new AtomicLong();
    public static final ConcurrentHashMap<Long, PendingResponse> pendingRequests = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap bodies = new ConcurrentHashMap();

    public static void completeRequest(long requestId) throws InterruptedException {
        // The entry is removed first, so a second call for the same id returns without effect.
        PendingResponse pendingResponse = pendingRequests.remove(Long.valueOf(requestId));
        if (pendingResponse == null) {
            return;
        }
        CountDownLatch latch = pendingResponse.latch;
        // A latch still unreleased means no response was set; the request is marked 500 and
        // released so a waiter does not block forever.
        if (latch.getCount() > 0) {
            pendingResponse.statusCode = 500;
            latch.countDown();
        }
        // The empty chunk ends the body stream, so a reader blocked in ensureData gets end of
        // stream.
        pendingResponse.body.chunkQueue.put(new byte[0]);
    }
}
