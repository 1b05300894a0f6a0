/*
 * Checks a remote JSON manifest for a newer build of the running app, downloads the APK it names
 * into the cache, verifies the file's size, SHA-256 digest, package details and signing
 * certificates, and hands it to the Android package installer for the user to confirm. Each action
 * starts an Operation through begin, which lets only one run at a time. Blocking work runs on a
 * single worker thread, and results come back through complete, which runs on the Owner's ui
 * callback and ends by calling finish to free the slot. A successful check caches the manifest
 * with a timestamp, and install refuses to proceed unless that cache is recent. documentChanged
 * and close abort the current operation's network call, worker task and installer session, while
 * ResultReceiver finds its waiting InstallResult through a static map keyed by a random token.
 */
package com.melvirio.os.mobile;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class NativeAppUpdater {
    /**
     * Callbacks the updater uses to reach its caller. live and foreground decide whether results
     * and screens are still delivered. Every resolve and reject runs inside a runnable passed to
     * ui, but ResultReceiver calls startActivity directly from its broadcast.
     */
    interface Owner {
        boolean live();
        boolean foreground();
        void ui(Runnable action);
        void resolve(JSONObject value);
        void reject(String message, String code);
        void startActivity(Intent intent);
    }

    /**
     * State of one check or install, shared between the calling thread, the worker thread and
     * ResultReceiver.
     */
    static final class Operation {
        final Owner owner;
        /**
         * The 240 second budget counts from creation and covers the whole operation; requireActive
         * enforces it, and it also bounds the wait for the installer.
         */
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(240);
        final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * future, network and install are handles that documentChanged uses to abort whichever
         * stage is running. Each is published under lock after requireActive, so either
         * cancellation sees the handle or the stage refuses to start.
         */
        volatile Future<?> future;
        volatile Call network;
        volatile InstallResult install;

        Operation(Owner owner) { this.owner = owner; }
    }

    /** Public because Android constructs this receiver by component. */
    public static final class ResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !RESULT_ACTION.equals(intent.getAction()) || intent.getData() == null) return;
            // The lookup token is the part of the data URI after the scheme's colon, the UUID set
            // in launchInstaller.
            InstallResult result = INSTALLS.get(intent.getData().getSchemeSpecificPart());
            // Both the private session extra and the installer's own session id must match the
            // result. A missing installer id defaults to the expected value, so only a mismatching
            // one is rejected.
            if (result == null || intent.getIntExtra(SESSION_EXTRA, -1) != result.session
                    || intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, result.session)
                    != result.session) return;
            // Any status other than pending user action, including a missing status (read as
            // failure), only releases the waiting worker; opened stays false, so launchInstaller
            // reports the update as invalid.
            if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE) != PackageInstaller.STATUS_PENDING_USER_ACTION) {
                result.done.countDown();
                return;
            }
            Intent confirm = Build.VERSION.SDK_INT >= 33
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            try {
                // The confirmation screen opens at most once per InstallResult, and only while the
                // operation is uncancelled and the owner is live and in the foreground. Otherwise
                // the session is abandoned.
                if (confirm == null || result.operation.cancelled.get()
                        || !result.operation.owner.live()
                        || !result.operation.owner.foreground()
                        || !result.opened.compareAndSet(false, true)) {
                    result.cancel();
                    return;
                }
                result.operation.owner.startActivity(confirm);
            } catch (RuntimeException ignored) {
                // Clearing opened makes the worker treat a failed startActivity as a failed
                // install.
                result.opened.set(false);
                result.cancel();
            } finally {
                // Runs on every path past the status check, so the worker's await returns as soon
                // as this broadcast is handled.
                result.done.countDown();
            }
        }
    }

    /**
     * Signals that downloaded or parsed data broke an update rule; submit reports it as
     * INVALID_UPDATE.
     */
    static final class InvalidUpdate extends Exception {}

    /**
     * The throws clause lists the checked exceptions that submit turns into user messages.
     */
    private interface Work { void run() throws IOException, InterruptedException, InvalidUpdate, PackageManager.NameNotFoundException, JSONException; }
    private interface Completion { void run() throws JSONException; }

    private static final String RESULT_ACTION = "com.melvirio.os.mobile.APP_UPDATE_RESULT";
    private static final String SESSION_EXTRA = "ascensionUpdateSession";
    private static final String PACKAGE = "com.melvirio.os.mobile";
    private static final String DOWNLOAD_URL = "https://downloads.example/";
    private static final String MANIFEST_URL = DOWNLOAD_URL + "manifest.json";
    /**
     * Static because the system creates ResultReceiver without any reference to this updater;
     * launchInstaller removes each entry in its finally block.
     */
    private static final Map<String, InstallResult> INSTALLS = new ConcurrentHashMap<>();

    private final Context context;
    /**
     * Guards checked, checkedAt and current, and orders the publication of Operation handles
     * against documentChanged.
     */
    private final Object lock = new Object();
    /**
     * One thread with a SynchronousQueue and no buffer, so a submit while a task is still running
     * throws RejectedExecutionException, which submit reports as UPDATE_BUSY. The constructor
     * enables core timeout, so the idle thread exits after 30 seconds.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new SynchronousQueue<>(), runnable -> {
        Thread thread = new Thread(runnable, "ascension-app-updater");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Sends no cookies, uses no proxy, and does not follow redirects or retry. A redirect reaches
     * fetch as a non-200 code and is refused there. callTimeout caps each request at two minutes,
     * separate from the operation deadline.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .cookieJar(CookieJar.NO_COOKIES).proxy(Proxy.NO_PROXY)
            .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(2, TimeUnit.MINUTES).build();
    /**
     * Manifest from the last check that reached the owner, and its time in elapsedRealtime
     * milliseconds; install reads both under lock.
     */
    private NativeUpdatePolicy.Manifest checked;
    private long checkedAt;
    private Operation current;

    NativeAppUpdater(Context context) {
        // Keeps the application context so no Activity is retained by the updater.
        this.context = context.getApplicationContext();
        worker.allowCoreThreadTimeOut(true);
    }

    JSONObject info() throws PackageManager.NameNotFoundException, JSONException {
        return info(installed());
    }

    private JSONObject info(PackageInfo installed) throws JSONException {
        return new JSONObject()
                .put("installedVersion", installed.versionName)
                .put("installedVersionCode", versionCode(installed));
    }

    /**
     * Clears the cached manifest before starting, so a failed or cancelled check leaves install
     * locked until a later check succeeds.
     */
    void check(Owner owner) {
        Operation operation = begin(owner);
        if (operation == null) return;
        synchronized (lock) { checked = null; checkedAt = 0; }
        submit(operation, () -> {
            PackageInfo installed = installed();
            NativeUpdatePolicy.Manifest manifest = readManifest(operation);
            // Reports whether the manifest is newer than the installed version code, along with
            // its version, version code and size.
            JSONObject result = info(installed).put("available",
                    NativeUpdatePolicy.newer(manifest, versionCode(installed)))
                    .put("version", manifest.version)
                    .put("versionCode", manifest.versionCode)
                    .put("bytes", manifest.bytes);
            complete(operation, () -> {
                // Cached only inside complete, so the manifest is stored only if the operation was
                // not cancelled and the owner is still live.
                synchronized (lock) { checked = manifest; checkedAt = SystemClock.elapsedRealtime(); }
                owner.resolve(result);
            });
        });
    }

    void install(Owner owner) {
        Operation operation = begin(owner);
        if (operation == null) return;
        NativeUpdatePolicy.Manifest manifest;
        // Reading checked and checkedAt together under lock keeps documentChanged from clearing
        // them between the null check and the age check.
        synchronized (lock) {
            manifest = checked;
            if (manifest == null
                    || !NativeUpdatePolicy.checkedRecently(checkedAt, SystemClock.elapsedRealtime())) {
                fail(operation, "Check for an update first, then press Install.",
                        "UPDATE_CHECK_REQUIRED");
                return;
            }
        }
        try {
            // The version comparison runs on the calling thread before any download, against the
            // freshly read installed version.
            if (!NativeUpdatePolicy.newer(manifest, versionCode(installed()))) {
                fail(operation, "This app is already up to date. Check again for a newer update.",
                        "UPDATE_NOT_NEWER");
                return;
            }
            // On API 26 and later the app needs the unknown-sources permission. Instead of
            // downloading, it opens that settings page and resolves with permission-required, so
            // the user must press Install again afterwards.
            if (Build.VERSION.SDK_INT >= 26
                    && !context.getPackageManager().canRequestPackageInstalls()) {
                complete(operation, () -> {
                    if (!owner.foreground()) {
                        owner.reject("Return to the app and press Install again.", "UPDATE_CANCELLED");
                        return;
                    }
                    Intent allow = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + context.getPackageName()));
                    owner.startActivity(allow);
                    owner.resolve(new JSONObject()
                            .put("status", "permission-required")
                            .put("version", manifest.version));
                });
                return;
            }
        } catch (PackageManager.NameNotFoundException exception) {
            fail(operation, "Could not read the installed app version.", "UPDATE_UNAVAILABLE");
            return;
        }
        // The temporary APK is deleted once launchInstaller returns, and that happens only after
        // the installer broadcast or a failure. By then the session holds its own written copy.
        submit(operation, () -> {
            File apk = null;
            try {
                apk = download(manifest, operation);
                verifyAndOfferInstaller(apk, manifest, operation);
            } finally {
                if (apk != null) apk.delete();
            }
        });
    }

    /**
     * Returns null after rejecting the owner when another operation is running. A non-null result
     * occupies the slot until finish runs through complete or documentChanged clears it.
     */
    Operation begin(Owner owner) {
        synchronized (lock) {
            if (current != null) {
                owner.reject("An update action is already running. Please wait.", "UPDATE_BUSY");
                return null;
            }
            current = new Operation(owner);
            return current;
        }
    }

    private void submit(Operation operation, Work work) {
        try {
            // Submitting under lock means documentChanged either finds the future to cancel or has
            // already set cancelled, and then nothing is submitted. The silent return is fine
            // because documentChanged already removed the operation from current.
            synchronized (lock) {
                if (operation.cancelled.get()) return;
                operation.future = worker.submit(() -> {
                    try {
                        requireActive(operation);
                        work.run();
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        fail(operation, "Update cancelled. Press Check again.", "UPDATE_CANCELLED");
                    } catch (InvalidUpdate | IllegalArgumentException exception) {
                        fail(operation, "The update could not be verified. Check again later.",
                                "INVALID_UPDATE");
                    } catch (IOException exception) {
                        fail(operation, "Could not download the update. Check your connection and try again.",
                                "UPDATE_UNAVAILABLE");
                    } catch (PackageManager.NameNotFoundException | JSONException exception) {
                        fail(operation, "Could not read the app update information.",
                                "UPDATE_UNAVAILABLE");
                    } catch (RuntimeException exception) {
                        fail(operation, "Could not open the Android installer. Try again.",
                                "UPDATE_UNAVAILABLE");
                    }
                });
            }
        } catch (RejectedExecutionException exception) {
            fail(operation, "The updater is busy. Try again shortly.", "UPDATE_BUSY");
        }
    }

    private void complete(Operation operation, Completion completion) {
        // The completion runs only if the operation is uncancelled and the owner is live; a
        // completion that throws becomes a rejection.
        operation.owner.ui(() -> {
            try {
                if (!operation.cancelled.get() && operation.owner.live()) completion.run();
            } catch (JSONException | RuntimeException exception) {
                operation.owner.reject("Could not open the app update screen. Try again.",
                        "UPDATE_UNAVAILABLE");
            } finally {
                // finish clears current only if it still holds this operation, so a newer
                // operation started after documentChanged keeps its slot.
                finish(operation);
            }
        });
    }

    private void fail(Operation operation, String message, String code) {
        complete(operation, () -> operation.owner.reject(message, code));
    }

    private void finish(Operation operation) {
        synchronized (lock) { if (current == operation) current = null; }
    }

    /**
     * Drops the cached check and aborts the current operation at every stage. current is cleared
     * at once, but the worker thread may still be unwinding the old task, so a new submit can meet
     * UPDATE_BUSY until it exits.
     */
    void documentChanged() {
        synchronized (lock) {
            checked = null;
            checkedAt = 0;
            if (current != null) {
                Operation old = current;
                old.cancelled.set(true);
                if (old.network != null) old.network.cancel();
                if (old.future != null) old.future.cancel(true);
                if (old.install != null) old.install.cancel();
                current = null;
            }
        }
    }

    /**
     * After cancelling, shuts down the worker and OkHttp's dispatcher and drops pooled
     * connections; the updater cannot run work afterwards.
     */
    void close() {
        documentChanged();
        worker.shutdownNow();
        http.dispatcher().cancelAll();
        http.connectionPool().evictAll();
        http.dispatcher().executorService().shutdown();
    }

    /**
     * The caller owns the returned response and must close it. Any response that is not 200 or is
     * not identity-encoded is closed here and refused as an IOException.
     */
    private Response fetch(String url, Operation operation, String accept)
            throws IOException, InterruptedException {
        requireActive(operation);
        Call call = http.newCall(new Request.Builder().url(url).header("Accept", accept)
                .header("Accept-Encoding", "identity").header("Cache-Control", "no-cache").build());
        // requireActive runs again under lock so the call is published only if documentChanged has
        // not already cancelled.
        synchronized (lock) { requireActive(operation); operation.network = call; }
        Response response = call.execute();
        String encoding = response.header("Content-Encoding", "identity");
        if (response.code() != 200 || !"identity".equalsIgnoreCase(encoding)) {
            response.close();
            throw new IOException("Update response refused.");
        }
        return response;
    }

    private NativeUpdatePolicy.Manifest readManifest(Operation operation) throws IOException, InterruptedException,
            InvalidUpdate {
        try (Response response = fetch(MANIFEST_URL, operation, "application/json")) {
            if (!mime(response).equals("application/json")) throw new InvalidUpdate();
            ResponseBody body = response.body();
            // contentLength is -1 when unknown, which passes here; the streaming loop still
            // enforces the limit.
            if (body == null || body.contentLength() > NativeUpdatePolicy.MAX_MANIFEST_BYTES) throw new InvalidUpdate();
            byte[] buffer = new byte[1024];
            try (InputStream stream = body.byteStream();
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    requireActive(operation);
                    // An overflow-safe form of size + read > MAX. For example, with a limit of 100
                    // and 90 bytes held, a 20-byte read fails because 90 > 80.
                    if (bytes.size() > NativeUpdatePolicy.MAX_MANIFEST_BYTES - read) throw new InvalidUpdate();
                    bytes.write(buffer, 0, read);
                }
                return parseManifest(bytes.toString(StandardCharsets.UTF_8.name()),
                        Build.VERSION.SDK_INT);
            }
        }
    }

    /**
     * Accepts only a single flat JSON object whose values are strings or positive integers, with
     * no duplicate names and no trailing data. NativeUpdatePolicy.manifest then builds and checks
     * the result for the given SDK level.
     */
    static NativeUpdatePolicy.Manifest parseManifest(String text, int sdkInt) throws IOException {
        if (text == null || text.getBytes(StandardCharsets.UTF_8).length > NativeUpdatePolicy.MAX_MANIFEST_BYTES) {
            throw new IllegalArgumentException("Invalid manifest.");
        }
        Map<String, Object> fields = new HashMap<>();
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            reader.setLenient(false);
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (fields.containsKey(name)) {
                    throw new IllegalArgumentException("Duplicate update field.");
                }
                JsonToken token = reader.peek();
                if (token == JsonToken.STRING) {
                    fields.put(name, reader.nextString());
                } else if (token == JsonToken.NUMBER) {
                    String number = reader.nextString();
                    // Allows plain decimals of 1 to 19 digits with no leading zero, sign, fraction
                    // or exponent, so "0", "-5", "1.0" and "1e3" fail. A 19-digit value above
                    // Long.MAX_VALUE makes Long.valueOf throw NumberFormatException, which is
                    // itself an IllegalArgumentException.
                    if (!number.matches("[1-9][0-9]{0,18}")) {
                        throw new IllegalArgumentException("Invalid update integer.");
                    }
                    fields.put(name, Long.valueOf(number));
                } else {
                    throw new IllegalArgumentException("Invalid update field.");
                }
            }
            reader.endObject();
            // Rejects a second value after the closing brace, such as "{}{}".
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IllegalArgumentException("Trailing update data.");
            }
        }
        return NativeUpdatePolicy.manifest(fields, sdkInt);
    }

    /**
     * Writes into a fresh temp file under cache/app-updates. The accepted flag makes the finally
     * block delete the file on every failure path.
     */
    private File download(NativeUpdatePolicy.Manifest manifest, Operation operation)
            throws IOException, InterruptedException, InvalidUpdate {
        File root = new File(context.getCacheDir(), "app-updates");
        if (!root.isDirectory() && !root.mkdir()) throw new IOException("Update cache unavailable.");
        File file = File.createTempFile("verified-update-", ".apk", root);
        boolean accepted = false;
        try (Response response = fetch(DOWNLOAD_URL + manifest.file, operation,
                "application/vnd.android.package-archive")) {
            ResponseBody body = response.body();
            String type = mime(response);
            // Accepts two APK content types. A declared length must equal manifest.bytes, but an
            // unknown length (-1) is allowed through.
            if (body == null || (!type.equals("application/vnd.android.package-archive")
                    && !type.equals("application/octet-stream"))
                    || body.contentLength() != -1 && body.contentLength() != manifest.bytes) {
                throw new InvalidUpdate();
            }
            MessageDigest hash = digest();
            long total = 0;
            byte[] buffer = new byte[32768];
            try (InputStream input = body.byteStream(); FileOutputStream output = new FileOutputStream(file)) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    requireActive(operation);
                    // The same overflow-safe bound: with bytes 1000, total 990 and a 20-byte read,
                    // 990 > 980 fails before anything is written.
                    if (total > manifest.bytes - read) throw new InvalidUpdate();
                    output.write(buffer, 0, read);
                    hash.update(buffer, 0, read);
                    total += read;
                }
                // Flushes the file to disk before it is hashed again and handed to the installer.
                output.getFD().sync();
            }
            if (!NativeUpdatePolicy.downloadedMatches(manifest, total, hex(hash.digest()))) {
                throw new InvalidUpdate();
            }
            accepted = true;
            return file;
        } finally {
            if (!accepted) file.delete();
        }
    }

    private PackageInfo installed() throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), signatureFlags());
    }

    static long versionCode(PackageInfo info) {
        // On API 28 and later the long code includes the major version bits; older releases only
        // expose the int field.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    static int signatureFlags() {
        return Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    /**
     * Parses the APK without installing it. Fails unless the installed package is the expected one
     * and the policy accepts the archive's name, version against the installed version, minSdk
     * against the device, and signer set.
     */
    static void validateArchive(PackageManager packages, PackageInfo installed, File file,
            NativeUpdatePolicy.Manifest manifest) throws InvalidUpdate {
        PackageInfo archive = packages.getPackageArchiveInfo(file.getAbsolutePath(), signatureFlags());
        if (archive == null || archive.applicationInfo == null
                || !PACKAGE.equals(installed.packageName)
                || !NativeUpdatePolicy.archiveMatches(manifest, versionCode(installed), archive.packageName,
                archive.versionName, versionCode(archive), archive.applicationInfo.minSdkVersion,
                Build.VERSION.SDK_INT)
                || !NativeUpdatePolicy.signersMatch(signers(installed), signers(archive))) {
            throw new InvalidUpdate();
        }
    }

    /**
     * Returns the lowercase SHA-256 hex of each signing certificate. On API 28 and later it uses
     * signingInfo's content signers. Missing data yields an empty set, and
     * NativeUpdatePolicy.signersMatch decides what that means.
     */
    static Set<String> signers(PackageInfo info) {
        Signature[] values;
        if (Build.VERSION.SDK_INT >= 28) {
            values = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        } else {
            values = info.signatures;
        }
        Set<String> out = new HashSet<>();
        if (values != null) {
            for (Signature value : values) {
                if (value != null) out.add(hex(digest().digest(value.toByteArray())));
            }
        }
        return out;
    }

    void verifyAndOfferInstaller(File file, NativeUpdatePolicy.Manifest manifest, Operation operation)
            throws IOException, InterruptedException, InvalidUpdate, PackageManager.NameNotFoundException {
        // Checks the file again from disk before the installer sees it. After canonical resolution
        // it must sit directly in the update cache, be a regular file, match manifest.bytes, and
        // be under 25 MiB (26,214,400 bytes). Its digest must also match again.
        File cache = new File(context.getCacheDir(), "app-updates").getCanonicalFile();
        if (!file.getCanonicalFile().getParentFile().equals(cache) || !file.isFile()
                || file.length() != manifest.bytes || file.length() >= 25 * 1024 * 1024L) {
            throw new InvalidUpdate();
        }
        MessageDigest hash = digest();
        long total = 0;
        byte[] buffer = new byte[32768];
        try (InputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                requireActive(operation);
                if (total > manifest.bytes - read) throw new InvalidUpdate();
                hash.update(buffer, 0, read);
                total += read;
            }
        }
        if (!NativeUpdatePolicy.downloadedMatches(manifest, total, hex(hash.digest()))) {
            throw new InvalidUpdate();
        }
        validateArchive(context.getPackageManager(), installed(), file, manifest);
        requireActive(operation);
        launchInstaller(file, manifest, operation);
    }

    private void launchInstaller(File file, NativeUpdatePolicy.Manifest manifest, Operation operation)
            throws IOException, InterruptedException, InvalidUpdate {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // On API 31 and later the session demands user confirmation, which arrives as a
        // pending-user-action broadcast to ResultReceiver.
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(PACKAGE);
        params.setSize(manifest.bytes);
        if (Build.VERSION.SDK_INT >= 31) {
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        }
        int sessionId = installer.createSession(params);
        // The random token in the callback URI ties the broadcast to this InstallResult through
        // INSTALLS.
        String token = UUID.randomUUID().toString();
        InstallResult result = new InstallResult(operation, installer, sessionId);
        boolean opened = false;
        try {
            // Publishing install under lock after requireActive lets documentChanged abandon the
            // session from then on.
            synchronized (lock) {
                requireActive(operation);
                operation.install = result;
            }
            Intent callback = new Intent(context, ResultReceiver.class)
                    .setPackage(context.getPackageName())
                    .setAction(RESULT_ACTION)
                    .setData(Uri.parse("ascension-update-result:" + token))
                    .putExtra(SESSION_EXTRA, sessionId);
            // FLAG_MUTABLE is needed on API 31 and later so the installer can add its status
            // extras. Using sessionId as the request code keeps pending intents for different
            // sessions apart.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            result.intent = PendingIntent.getBroadcast(context, sessionId, callback, flags);
            INSTALLS.put(token, result);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream input = new FileInputStream(file);
                     OutputStream output = session.openWrite("base.apk", 0, manifest.bytes)) {
                    byte[] buffer = new byte[32768];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        requireActive(operation);
                        output.write(buffer, 0, read);
                    }
                    session.fsync(output);
                }
                requireActive(operation);
                // After commit the worker blocks until ResultReceiver or cancel counts down done,
                // or until the operation deadline expires.
                session.commit(result.intent.getIntentSender());
                long remaining = operation.deadline - System.nanoTime();
                if (remaining <= 0 || !result.done.await(remaining, TimeUnit.NANOSECONDS)) {
                    throw new IOException("Installer timed out.");
                }
                requireActive(operation);
                // opened is false when the installer reported another status, the screen could not
                // be shown, or the session was cancelled.
                if (!result.opened.get()) throw new InvalidUpdate();
                opened = true;
                complete(operation, () -> operation.owner.resolve(new JSONObject()
                        .put("status", "installer-opened")
                        .put("version", manifest.version)));
            }
        } finally {
            // Removes the entry only if it still maps to this result and cancels the callback
            // intent. The session is abandoned unless the confirmation screen was opened.
            INSTALLS.remove(token, result);
            if (result.intent != null) result.intent.cancel();
            if (!opened) result.cancel();
        }
    }

    /**
     * One check for cancellation, thread interrupt and the deadline, raised as
     * InterruptedException so submit reports UPDATE_CANCELLED.
     */
    private static void requireActive(Operation operation) throws InterruptedException {
        if (operation.cancelled.get() || Thread.currentThread().isInterrupted()
                || System.nanoTime() >= operation.deadline) {
            throw new InterruptedException("Update cancelled.");
        }
    }

    private static MessageDigest digest() {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable.");
        }
    }

    /**
     * Keeps the media type without parameters, lowercased: "Application/JSON; charset=utf-8"
     * becomes "application/json", and a missing header gives "".
     */
    private static String mime(Response response) {
        return response.header("Content-Type", "").split(";", 2)[0]
                .trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Two lowercase hex digits per byte, so a 32-byte SHA-256 digest becomes 64 characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    /**
     * Shared by the worker in launchInstaller and by ResultReceiver. The latch is released once,
     * and opened records whether the confirmation screen was started.
     */
    private static final class InstallResult {
        final Operation operation;
        final PackageInstaller installer;
        final int session;
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicBoolean opened = new AtomicBoolean();
        PendingIntent intent;

        InstallResult(Operation operation, PackageInstaller installer, int session) {
            this.operation = operation;
            this.installer = installer;
            this.session = session;
        }

        /**
         * May run from several paths and more than once. Errors from abandoning the session are
         * ignored, and counting down a latch that is already at zero has no effect.
         */
        void cancel() {
            try { installer.abandonSession(session); } catch (RuntimeException ignored) {}
            if (intent != null) intent.cancel();
            done.countDown();
        }
    }
}
