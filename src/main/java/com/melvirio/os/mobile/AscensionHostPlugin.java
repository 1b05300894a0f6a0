/*
 * Bridges the bundled web page to native phone features: clipboard, external links, QR pairing
 * scans, app updates, and JSON requests to a user-configured private host. Messages arrive through
 * receiveTrusted as id/method/options envelopes and are dispatched to methods that each run behind
 * the localOnly gate on the UI thread. Host requests run on a small thread pool through an OkHttp
 * client that sends no cookie jar, uses no proxy and follows no redirects. Two counters guarded by
 * stateLock, documentGeneration and generation, make work started under an older page or host go
 * stale. Replies go back through the JavaScriptReplyProxy at most once per call. load must run
 * before any method touches store or updater, and bindingInstalled must run before any message is
 * accepted.
 */
package com.melvirio.os.mobile;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PersistableBundle;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@CapacitorPlugin(name = "AscensionHost")
public final class AscensionHostPlugin extends Plugin {
  private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
  /**
   * 2 MiB (2,097,152 bytes), measured on the UTF-8 encoding. It limits both request bodies and
   * clipboard text.
   */
  private static final int MAX_REQUEST_BYTES = 2 * 1024 * 1024;
  /**
   * 8 MiB (8,388,608 bytes), checked against the declared Content-Length and again against the
   * bytes actually read.
   */
  private static final int MAX_RESPONSE_BYTES = 8 * 1024 * 1024;
  /**
   * Guards pending, rpcCalls, both generation counters, trustedBindingInstalled, and the store
   * calls made inside synchronized blocks.
   */
  private final Object stateLock = new Object();
  /**
   * Keyed by the page-supplied request id. Entries leave on completion, on cancel, or through
   * cancelAllLocked.
   */
  private final Map<String, Pending> pending = new HashMap<>();
  private final ThreadPoolExecutor executor;
  private final OkHttpClient http;
  /**
   * Keyed by envelope id. A second envelope with an id still present is dropped, and an entry is
   * removed when its reply is posted or when the document changes.
   */
  private final Map<String, TrustedCall> rpcCalls = new HashMap<>();
  private NativeSessionStore store;
  private NativeAppUpdater updater;
  /**
   * Transport generation, bumped by configure (on an actual change), forget and documentChanged.
   * Tasks and replies that captured an older value are treated as stale.
   */
  private long generation;
  /**
   * Each TrustedCall captures this value. A mismatch fails the localOnly gate and suppresses the
   * reply.
   */
  private long documentGeneration;
  private boolean trustedBindingInstalled;

  public AscensionHostPlugin() {
    // Four fixed threads and a 32-slot queue. A submit beyond 4 running plus 32 queued throws
    // RejectedExecutionException, which request turns into BUSY.
    executor = new ThreadPoolExecutor(
      4,
      4,
      30L,
      TimeUnit.SECONDS,
      new ArrayBlockingQueue<>(32),
      runnable -> {
        var thread = new Thread(runnable, "ascension-private-host");
        thread.setDaemon(true);
        return thread;
      }
    );
    // The client has no cookie jar because request adds the Cookie header itself from the store.
    // Redirects are not followed, so a 3xx reaches runRequest and becomes HOST_REDIRECT.
    // callTimeout caps the whole call at 240 seconds.
    http = new OkHttpClient.Builder()
      .cookieJar(CookieJar.NO_COOKIES)
      .proxy(Proxy.NO_PROXY)
      .followRedirects(false)
      .followSslRedirects(false)
      .retryOnConnectionFailure(false)
      .connectTimeout(15, TimeUnit.SECONDS)
      .readTimeout(180, TimeUnit.SECONDS)
      .writeTimeout(30, TimeUnit.SECONDS)
      .callTimeout(240, TimeUnit.SECONDS)
      .build();
  }

  /**
   * store and updater stay null until this runs. allowCoreThreadTimeOut lets idle pool threads
   * exit after the 30-second keep-alive.
   */
  @Override public void load() {
    store = new NativeSessionStore(getContext());
    updater = new NativeAppUpdater(getContext());
    executor.allowCoreThreadTimeOut(true);
  }

  /**
   * Rejects with UNTRUSTED_PAGE unless every condition holds: the call is a TrustedCall (so
   * ordinary Capacitor bridge invocations fail), the binding is installed, the call's document is
   * still current, the WebView supports message listeners, the legacy bridge and server URL are
   * unused, and the WebView URL passes localPage.
   */
  private void localOnly(PluginCall call, Runnable action) {
    getActivity().runOnUiThread(() -> {
      if (!(call instanceof TrustedCall) || !trustedBindingInstalled ||
          ((TrustedCall) call).document != documentGeneration ||
          !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) ||
          getBridge().getConfig().isUsingLegacyBridge() ||
          getBridge().getServerUrl() != null ||
          !NativeHostPolicy.localPage(getBridge().getWebView().getUrl())) {
        call.reject("Open the bundled Ascension app with an up-to-date Android System WebView.", "UNTRUSTED_PAGE");
        return;
      }
      // Only IllegalArgumentException (becoming INVALID_INPUT with its own message) and
      // IllegalStateException (becoming STORAGE_UNAVAILABLE) are mapped. Any other exception
      // escapes the UI-thread runnable.
      try {
        action.run();
      } catch (IllegalArgumentException invalidInput) {
        call.reject(invalidInput.getMessage(), "INVALID_INPUT");
      } catch (IllegalStateException storageUnavailable) {
        call.reject("Phone connection storage is unavailable. Try again.", "STORAGE_UNAVAILABLE");
      }
    });
  }

  /**
   * Until this runs, receiveTrusted drops every message.
   */
  void bindingInstalled() { synchronized (stateLock) { trustedBindingInstalled = true; } }

  /**
   * Called on navigation and from handleOnDestroy, so it must tolerate a null updater.
   */
  void documentChanged() {
    synchronized (stateLock) {
      documentGeneration++;
      // Also bump the transport generation so in-flight requests become stale.
      generation++;
      // Marking each open call finished makes its later reply fail compareAndSet, so no answer
      // from the old page reaches the new one.
      for (var active : rpcCalls.values()) active.finished.set(true);
      rpcCalls.clear();
      cancelAllLocked("The app document changed.");
      if (updater != null) updater.documentChanged();
    }
  }

  /**
   * Malformed JSON, text above the length limit, an invalid id or missing options are dropped
   * silently with no reply.
   */
  void receiveTrusted(String raw, JavaScriptReplyProxy proxy) {
    if (raw == null || raw.length() > 4210688) return;
    final JSObject request;
    final String rpcId;
    final String method;
    final JSObject parameters;
    try {
      request = new JSObject(raw);
      rpcId = request.getString("id");
      method = request.getString("method");
      parameters = request.getJSObject("options");
    } catch (JSONException invalidEnvelope) {
      return;
    }
    if (!NativeHostPolicy.requestId(rpcId) || parameters == null) return;
    final TrustedCall call;
    synchronized (stateLock) {
      // A duplicate of an open id is ignored, so the first call keeps sole ownership of that id.
      if (!trustedBindingInstalled || rpcCalls.containsKey(rpcId)) return;
      call = new TrustedCall(rpcId, method, parameters, proxy, documentGeneration);
      rpcCalls.put(rpcId, call);
    }
    // The call is registered before this check so that its rejection reply can remove it from
    // rpcCalls.
    if (!NativeBridgePolicy.method(method)) {
      call.reject("That native action is unavailable.", "UNSUPPORTED_METHOD");
      return;
    }
    switch (method) {
      case "configure": configure(call); break;
      case "connection": connection(call); break;
      case "forget": forget(call); break;
      case "request": request(call); break;
      case "cancel": cancel(call); break;
      case "writeClipboard": writeClipboard(call); break;
      case "openExternal": openExternal(call); break;
      case "background": background(call); break;
      case "scanPairing": scanPairing(call); break;
      case "appUpdateInfo": appUpdateInfo(call); break;
      case "checkAppUpdate": checkAppUpdate(call); break;
      case "installAppUpdate": installAppUpdate(call); break;
      default: call.reject("That native action is unavailable.", "UNSUPPORTED_METHOD");
    }
  }

  /**
   * Any exception from NativeHostPolicy.origin is mapped by localOnly. Only when store.configure
   * reports a change are the generation bumped and pending requests cancelled.
   */
  @PluginMethod public void configure(PluginCall call) {
    localOnly(call, () -> {
      var origin = NativeHostPolicy.origin(call.getString("origin"));
      synchronized (stateLock) {
        if (store.configure(origin)) {
          generation++;
          cancelAllLocked("The host address changed.");
        }
      }
      call.resolve(new JSObject().put("origin", origin));
    });
  }

  @PluginMethod public void connection(PluginCall call) {
    localOnly(call, () -> call.resolve(new JSObject().put("origin", store.origin())));
  }

  /**
   * Bumps generation and cancels inside the lock, so no request started before forget can commit a
   * session afterwards.
   */
  @PluginMethod public void forget(PluginCall call) {
    localOnly(call, () -> {
      synchronized (stateLock) {
        store.forget();
        generation++;
        cancelAllLocked("The phone session was forgotten.");
      }
      call.resolve();
    });
  }

  /**
   * Checks run in a fixed order: id and route, then body type, then GET-with-body or size, then
   * JSON shape. For example, the body {"a":1} x parses an object, but nextClean then returns 'x'
   * rather than 0, giving INVALID_BODY. A body of [1] fails as a JSONArray.
   */
  @PluginMethod public void request(PluginCall call) {
    localOnly(call, () -> {
      var id = call.getString("id");
      var path = call.getString("path");
      var method = call.getString("method", "GET");
      var body = call.getString("body");
      if (!NativeHostPolicy.requestId(id) || !NativeHostPolicy.route(method, path)) {
        call.reject("That host request is not supported by this app.", "UNSUPPORTED_REQUEST");
        return;
      }
      // Catches a body key that is present but does not yield a string from getString.
      if (call.getData().has("body") && body == null) {
        call.reject("Use a JSON request body.", "INVALID_BODY");
        return;
      }
      if (body != null && ("GET".equals(method) || body.getBytes(StandardCharsets.UTF_8).length > MAX_REQUEST_BYTES)) {
        call.reject("The host request body is invalid or too large.", "INVALID_BODY");
        return;
      }
      if (body != null) {
        try {
          var parsed = new JSONTokener(body);
          if (!(parsed.nextValue() instanceof JSONObject) || parsed.nextClean() != 0) {
            throw new JSONException("Invalid JSON.");
          }
        } catch (JSONException invalidJson) {
          call.reject("Use a JSON object request body.", "INVALID_BODY");
          return;
        }
      }
      // Reading the origin, checking for duplicates, capturing the generation and submitting all
      // happen under one lock, so configure, forget and documentChanged cannot interleave.
      synchronized (stateLock) {
        var origin = store.origin();
        if (origin.isEmpty()) {
          call.reject("Set your private host address first.", "NO_HOST");
          return;
        }
        if (pending.containsKey(id)) {
          call.reject("This request is already running.", "DUPLICATE_REQUEST");
          return;
        }
        ((TrustedCall) call).expectedTransportGeneration = generation;
        var task = new Pending(id, path, method, body, origin, generation, call);
        pending.put(id, task);
        try {
          task.future = executor.submit(() -> runRequest(task));
        } catch (RejectedExecutionException backpressure) {
          // Two-argument remove touches only this task. The task's own reject then answers the
          // call with BUSY.
          pending.remove(id, task);
          task.reject("Too many host requests are running. Try again shortly.", "BUSY");
        }
      }
    });
  }

  /**
   * Runs on a pool thread. Each return on a stale check sends no reply, because every generation
   * bump shown is paired with cancelAllLocked and cancel rejects the task itself.
   */
  private void runRequest(Pending task) {
    try {
      String cookie;
      synchronized (stateLock) {
        if (task.cancelled || task.generation != generation) return;
        cookie = store.cookie(System.currentTimeMillis());
      }
      var builder = new Request.Builder()
        .url(task.origin + task.path)
        .header("Origin", task.origin)
        .header("Accept", "application/json")
        .header("Content-Type", "application/json; charset=utf-8");
      if (!cookie.isEmpty()) builder.header("Cookie", cookie);
      // POST, PUT and PATCH without a body send "{}", because OkHttp refuses those methods with a
      // null body. GET bodies were already rejected by request.
      RequestBody requestBody = task.body != null
        ? RequestBody.create(task.body, JSON)
        : ("POST".equals(task.method) || "PUT".equals(task.method) || "PATCH".equals(task.method)
          ? RequestBody.create("{}", JSON)
          : null);
      builder.method(task.method, requestBody);
      var call = http.newCall(builder.build());
      // A cancel that ran before nativeCall was set could not abort the call, so the flags are
      // rechecked here before the call is published.
      synchronized (stateLock) {
        if (task.cancelled || task.generation != generation) {
          call.cancel();
          return;
        }
        task.nativeCall = call;
      }
      try (var response = call.execute()) {
        if (response.code() >= 300 && response.code() < 400) {
          task.reject("The private host redirected this request. Check its address.", "HOST_REDIRECT");
          return;
        }
        // An empty body resolves as JSON null. Otherwise the Content-Type must start with
        // application/json and the text must be exactly one object or null; for example [] or {}
        // {} gives INVALID_RESPONSE.
        Object data = JSONObject.NULL;
        var body = response.body();
        if (body != null) {
          var text = readBounded(body, task);
          if (!text.isEmpty()) {
            if (!response.header("Content-Type", "").toLowerCase(Locale.ROOT).startsWith("application/json")) {
              throw new InvalidResponse();
            }
            var parsed = new JSONTokener(text);
            data = parsed.nextValue();
            if (parsed.nextClean() != 0 || !(data instanceof JSONObject || data == JSONObject.NULL)) {
              throw new InvalidResponse();
            }
          }
        }
        // An exchange response whose body carries a token field is refused, so that body never
        // reaches the page.
        if ("/v1/pair/exchange".equals(task.path) && data instanceof JSONObject &&
            ((JSONObject) data).has("token")) throw new InvalidResponse();
        synchronized (stateLock) {
          // A task whose host was reconfigured or which was cancelled mid-flight commits no
          // session change.
          if (task.cancelled || task.generation != generation || !task.origin.equals(store.origin())) return;
          // Only successful exchange and revoke responses read Set-Cookie. For revoke, any parsed
          // cookie is saved and then the store is forgotten. Non-2xx responses still resolve, for
          // example {status: 404, data}.
          if (response.isSuccessful() &&
              ("/v1/pair/exchange".equals(task.path) || "/v1/session/revoke".equals(task.path))) {
            var session = NativeSessionCookie.parse(response.headers("Set-Cookie"), System.currentTimeMillis());
            if (session != null) store.save(session);
            if ("/v1/session/revoke".equals(task.path)) store.forget();
          }
          task.resolve(new JSObject().put("status", response.code()).put("data", data));
        }
      }
    } catch (GeneralSecurityException securityFailure) {
      task.reject("Protected phone session storage is unavailable. Forget the connection and pair again.", "SESSION_STORAGE");
    } catch (InvalidResponse | JSONException | IllegalArgumentException invalidResponse) {
      task.reject("The private host returned an invalid or oversized response.", "INVALID_RESPONSE");
    } catch (IOException unavailable) {
      // OkHttp cancellation and the IOException thrown by readBounded both land here, and the
      // cancelled flag decides whether the code is CANCELLED.
      task.reject(task.cancelled
        ? "Host request cancelled."
        : "Cannot reach your private host. Check Tailscale and that the computer is awake.",
        task.cancelled ? "CANCELLED" : "HOST_UNAVAILABLE");
    } catch (IllegalStateException backendUnavailable) {
      task.reject("Phone session storage is unavailable. Try again.", "STORAGE_UNAVAILABLE");
    } finally {
      // Two-argument remove leaves alone a newer task that reuses the same id.
      synchronized (stateLock) { pending.remove(task.id, task); }
    }
  }

  /**
   * A declared length of -1 (unknown) passes the first check. The loop compares size against the
   * cap minus read to avoid int overflow; for example, at size 8,388,000 with read 8192, 8,388,000
   * > 8,380,416 throws, while a total of exactly 8 MiB is allowed.
   */
  private String readBounded(ResponseBody body, Pending task) throws IOException, InvalidResponse {
    if (body.contentLength() > MAX_RESPONSE_BYTES) throw new InvalidResponse();
    try (var stream = body.byteStream(); var output = new ByteArrayOutputStream()) {
      var buffer = new byte[8192];
      int read;
      while ((read = stream.read(buffer)) != -1) {
        // Cancellation is polled between reads, and this IOException becomes CANCELLED in
        // runRequest.
        if (task.cancelled) throw new IOException("Cancelled.");
        if (output.size() > MAX_RESPONSE_BYTES - read) throw new InvalidResponse();
        output.write(buffer, 0, read);
      }
      // The bytes are decoded as UTF-8 whatever charset the response declares.
      return output.toString(StandardCharsets.UTF_8.name());
    }
  }

  /**
   * Checked exception used only to route to INVALID_RESPONSE.
   */
  private static final class InvalidResponse extends Exception {}

  /**
   * Resolves even when the id is unknown or already finished. The cancelled request itself is
   * answered separately with CANCELLED.
   */
  @PluginMethod public void cancel(PluginCall call) {
    localOnly(call, () -> {
      var id = call.getString("id");
      if (!NativeHostPolicy.requestId(id)) {
        call.reject("Use a valid request ID.", "INVALID_INPUT");
        return;
      }
      synchronized (stateLock) {
        var task = pending.remove(id);
        if (task != null) task.cancel("Host request cancelled.");
      }
      call.resolve();
    });
  }

  /**
   * Caller must hold stateLock. Iterates over a copy, then empties the map.
   */
  private void cancelAllLocked(String reason) {
    for (var task : new ArrayList<>(pending.values())) task.cancel(reason);
    pending.clear();
  }

  @PluginMethod public void writeClipboard(PluginCall call) {
    localOnly(call, () -> {
      var text = call.getString("text");
      // Uses the same UTF-8 byte limit as request bodies.
      if (text == null || text.getBytes(StandardCharsets.UTF_8).length > MAX_REQUEST_BYTES) {
        call.reject("Clipboard text is invalid or too large.", "INVALID_INPUT");
        return;
      }
      var clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
      if (clipboard == null) {
        call.reject("Phone clipboard is unavailable.", "CLIPBOARD_UNAVAILABLE");
        return;
      }
      var clip = ClipData.newPlainText("Ascension OS", text);
      var flags = new PersistableBundle();
      // Marks the clip as sensitive through the ClipDescription extra.
      flags.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
      clip.getDescription().setExtras(flags);
      clipboard.setPrimaryClip(clip);
      call.resolve();
    });
  }

  @PluginMethod public void openExternal(PluginCall call) {
    localOnly(call, () -> {
      var url = call.getString("url");
      if (!NativeHostPolicy.externalHttps(url)) {
        call.reject("Open a valid HTTPS link.", "INVALID_INPUT");
        return;
      }
      try {
        // The BROWSABLE category restricts resolution to activities that accept browser links.
        getActivity().startActivity(
          new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        );
        call.resolve();
      } catch (ActivityNotFoundException missingBrowser) {
        call.reject("No browser is available for this link.", "NO_BROWSER");
      }
    });
  }

  @PluginMethod public void background(PluginCall call) {
    localOnly(call, () -> {
      // With true, the task is moved back even when this activity is not its root.
      getActivity().moveTaskToBack(true);
      call.resolve();
    });
  }

  /**
   * The scan callback goes back through localOnly with the same call, so a result arriving after
   * navigation or destroy fails the gate. A null raw value means the user cancelled.
   */
  @PluginMethod public void scanPairing(PluginCall call) {
    localOnly(call, () -> {
      if (!(getActivity() instanceof MainActivity)) {
        call.reject("QR scanning is unavailable. Enter the code manually.", "SCAN_UNAVAILABLE");
        return;
      }
      try {
        // Keep the scan tied to the trusted JavaScript invocation.
        ((MainActivity) getActivity()).scanPairing(raw -> localOnly(call, () -> {
          if (raw == null) {
            call.resolve(new JSObject().put("cancelled", true));
            return;
          }
          if (raw.length() > 1024) {
            call.reject("This is not an Ascension phone QR.", "INVALID_QR");
            return;
          }
          try {
            var parsed = new JSONTokener(raw);
            var payload = parsed.nextValue();
            if (!(payload instanceof JSONObject) || parsed.nextClean() != 0) {
              throw new JSONException("Invalid QR.");
            }
            var json = (JSONObject) payload;
            // Requires exactly five keys. For example, an extra key gives length 6, and "v":"1" as
            // a string fails the Integer 1 comparison; both give INVALID_QR.
            if (json.length() != 5 ||
                !Integer.valueOf(1).equals(json.opt("v")) ||
                !"ascension-owner-pair".equals(json.opt("kind")) ||
                !(json.opt("origin") instanceof String) ||
                !(json.opt("code") instanceof String) ||
                !(json.opt("expiresAt") instanceof String)) {
              throw new JSONException("Invalid QR.");
            }
            var origin = json.getString("origin");
            var code = json.getString("code");
            var expiresAt = json.getString("expiresAt");
            if (!PhonePairingPolicy.fields(origin, code, expiresAt, System.currentTimeMillis())) {
              call.reject("This code is invalid or expired. Create a new phone QR on your computer.", "INVALID_QR");
              return;
            }
            call.resolve(new JSObject()
              .put("cancelled", false)
              .put("pairing", new JSObject()
                .put("origin", origin)
                .put("code", code)
                .put("expiresAt", expiresAt)));
          } catch (JSONException invalidQr) {
            call.reject("Scan the phone QR shown in Ascension OS on your computer.", "INVALID_QR");
          }
        }));
      } catch (RuntimeException unavailable) {
        call.reject("Could not open the camera. Enter the code manually.", "SCAN_UNAVAILABLE");
      }
    });
  }

  /**
   * Options must be an empty object, so any key at all is rejected.
   */
  private boolean parameterlessUpdate(PluginCall call) {
    if (call.getData().length() != 0) {
      call.reject("App updates do not accept addresses, paths or options.", "INVALID_INPUT");
      return false;
    }
    return true;
  }

  @PluginMethod public void appUpdateInfo(PluginCall call) {
    localOnly(call, () -> {
      if (!parameterlessUpdate(call)) return;
      try {
        // The JSONObject is converted by string round-trip because resolve takes a JSObject.
        call.resolve(new JSObject(updater.info().toString()));
      } catch (PackageManager.NameNotFoundException | JSONException failure) {
        call.reject("Could not read the installed app version.", "UPDATE_UNAVAILABLE");
      }
    });
  }

  @PluginMethod public void checkAppUpdate(PluginCall call) {
    localOnly(call, () -> { if (parameterlessUpdate(call)) updater.check(updateOwner(call)); });
  }

  @PluginMethod public void installAppUpdate(PluginCall call) {
    localOnly(call, () -> { if (parameterlessUpdate(call)) updater.install(updateOwner(call)); });
  }

  /**
   * Gives the updater a view of the originating call: whether it is still live, UI-thread posting,
   * activity starts, and reply delivery.
   */
  private NativeAppUpdater.Owner updateOwner(PluginCall call) {
    var trusted = (TrustedCall) call;
    return new NativeAppUpdater.Owner() {
      // Re-evaluated under stateLock on every call, because the page can change or be destroyed
      // while an update is in progress.
      @Override public boolean live() {
        synchronized (stateLock) {
          return trustedBindingInstalled &&
            trusted.document == documentGeneration &&
            !trusted.finished.get() &&
            !getActivity().isFinishing() &&
            !getActivity().isDestroyed() &&
            NativeHostPolicy.localPage(getBridge().getWebView().getUrl());
        }
      }

      // Adds the requirement that the window has focus on top of live.
      @Override public boolean foreground() {
        return live() && getActivity().hasWindowFocus();
      }

      @Override public void ui(Runnable action) { getActivity().runOnUiThread(action); }

      @Override public void resolve(JSONObject result) {
        try { trusted.resolve(new JSObject(result.toString())); }
        catch (JSONException malformed) { trusted.reject("Could not read the app update result.", "UPDATE_UNAVAILABLE"); }
      }

      @Override public void reject(String message, String code) { trusted.reject(message, code); }

      @Override public void startActivity(Intent intent) { getActivity().startActivity(intent); }
    };
  }

  /**
   * Returning false lets only local pages load. Everything else is blocked, and HTTPS links open
   * in a browser, with a missing browser ignored.
   */
  @Override public Boolean shouldOverrideLoad(Uri url) {
    // Only bundled pages load in the WebView; external HTTPS links open in the browser.
    if (NativeHostPolicy.localPage(url.toString())) return false;
    if (NativeHostPolicy.externalHttps(url.toString())) {
      try {
        getActivity().startActivity(
          new Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE)
        );
      } catch (ActivityNotFoundException ignored) {}
    }
    return true;
  }

  /**
   * documentChanged runs first, while the binding is still set, to cancel work and finish open
   * calls. Clearing the binding then drops later messages. Finally the pool threads are
   * interrupted and OkHttp's calls, connections and dispatcher are shut down.
   */
  @Override protected void handleOnDestroy() {
    documentChanged();
    if (updater != null) updater.close();
    synchronized (stateLock) { trustedBindingInstalled = false; }
    executor.shutdownNow();
    http.dispatcher().cancelAll();
    http.connectionPool().evictAll();
    http.dispatcher().executorService().shutdown();
  }

  /**
   * Passes a null message handler to the superclass and answers over the reply proxy with {id, ok,
   * data|error} envelopes.
   */
  private final class TrustedCall extends PluginCall {
    final String rpcId;
    final JavaScriptReplyProxy proxy;
    final long document;
    final AtomicBoolean finished = new AtomicBoolean();
    /**
     * Stays -1 for every method except request, which overwrites it.
     */
    long expectedTransportGeneration = -1;

    TrustedCall(String rpcId, String method, JSObject options, JavaScriptReplyProxy proxy, long document) {
      super(null, "AscensionHost", rpcId, method, options);
      this.rpcId = rpcId;
      this.proxy = proxy;
      this.document = document;
    }

    @Override public void resolve(JSObject message) {
      reply(new JSObject().put("id", rpcId).put("ok", true).put("data", message));
    }

    @Override public void resolve() {
      reply(new JSObject().put("id", rpcId).put("ok", true));
    }

    @Override public void reject(String message, String code) {
      reply(new JSObject()
        .put("id", rpcId)
        .put("ok", false)
        .put("error", new JSObject().put("message", message).put("code", code)));
    }

    /**
     * Runs under the lock on the UI thread, and the first reply wins through finished. When the
     * transport generation no longer matches, CANCELLED is sent instead, and a closed proxy is
     * ignored.
     */
    private void reply(JSObject envelope) {
      getActivity().runOnUiThread(() -> {
        synchronized (stateLock) {
          if (document != documentGeneration || !trustedBindingInstalled ||
              !finished.compareAndSet(false, true)) return;
          rpcCalls.remove(rpcId, this);
          var deliverable = NativeBridgePolicy.transportMatches(expectedTransportGeneration, generation)
            ? envelope
            : new JSObject().put("id", rpcId).put("ok", false).put("error", new JSObject()
                .put("message", "Host request cancelled because the connection changed.")
                .put("code", "CANCELLED"));
          try { proxy.postMessage(deliverable.toString()); } catch (IllegalStateException closed) {}
        }
      });
    }
  }

  /**
   * One host request, shared between its pool thread and any cancel. The volatile fields are read
   * across threads, and completed settles the call exactly once.
   */
  private static final class Pending {
    final String id;
    final String path;
    final String method;
    final String body;
    final String origin;
    final long generation;
    final PluginCall call;
    final AtomicBoolean completed = new AtomicBoolean();
    volatile boolean cancelled;
    volatile Future<?> future;
    volatile Call nativeCall;

    Pending(String id, String path, String method, String body, String origin, long generation, PluginCall call) {
      this.id = id;
      this.path = path;
      this.method = method;
      this.body = body;
      this.origin = origin;
      this.generation = generation;
      this.call = call;
    }

    void resolve(JSObject data) {
      if (completed.compareAndSet(false, true)) call.resolve(data);
    }

    void reject(String message, String code) {
      if (completed.compareAndSet(false, true)) call.reject(message, code);
    }

    /**
     * The flag is set first so the checks in runRequest and readBounded see it. The OkHttp call
     * and future are aborted only if already assigned, and the CANCELLED reject wins unless a
     * result was already delivered.
     */
    void cancel(String message) {
      cancelled = true;
      if (nativeCall != null) nativeCall.cancel();
      if (future != null) future.cancel(true);
      reject(message, "CANCELLED");
    }
  }
}
