/*
 * Static helpers for several callers: they load and parse a bundled public suffix list into a
 * shared SuffixList, block on PendingTask or Future results, fold string-keyed HTTP parameters
 * over a request settings object, cache device feature lookups and format values into a
 * StringBuilder. The suffix list is parsed once under the class lock and published through a
 * volatile field, so publicSuffixList reads null until initPublicSuffixList has run. wrapException
 * and throwIfFailed work as a pair: the first boxes a throwable into a FailedResult, and the
 * second rethrows it. Checked exceptions from parsing and from throwIfFailed leave through
 * sneakyThrow without being declared.
 */
package publicsuffix;

import tasks.Awaiter;
import tasks.CanceledListener;
import tasks.DirectExecutor;
import tasks.ExecutorHolder;
import tasks.OutcomeListener;
import tasks.PendingTask;

import app.SuffixList;

import params.AbstractParameters;
import params.ParameterStore;

import result.FailedResult;

import http.HttpRequestSettings;

import core.HostAddress;
import core.TextEncodings;

import common.Checks;

import runtime.NullChecks;

import functions.Mapper;

import failure.Failures;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;


import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public abstract class PublicSuffixDatabase {
    /**
     * Null until initPublicSuffixList assigns it. It is volatile so that the unlocked read in the
     * double-checked test sees a fully parsed list.
     */
    public static volatile SuffixList publicSuffixList;
    /**
     * Null until isLegacyWatch first queries the watch system feature. After that, the cached
     * answer is reused.
     */
    public static Boolean isWatchCache;
    /**
     * Null until isLegacyWatch first queries this feature. It is never refreshed afterwards.
     */
    public static Boolean hasCnGoogleFeatureCache;
    public static Boolean cachedFeatureFlag;
    public static Boolean otherCachedFeatureFlag;

    /**
     * Appends value by the first case that matches: a non-null mapper's output, then null or any
     * CharSequence as is, a Character as a single char, and anything else through String.valueOf.
     * The mapper's result must be a CharSequence, or the cast throws. A null value with no mapper
     * goes through StringBuilder.append(CharSequence), which writes the text null.
     */
    public static void appendValue(StringBuilder sb, Object value, Mapper mapper) throws IOException {
        if (mapper != null) {
            sb.append((CharSequence) mapper.apply(value));
        } else if (value == null || (value instanceof CharSequence)) {
            sb.append((CharSequence) value);
        } else if (value instanceof Character) {
            sb.append(((Character) value).charValue());
        } else {
            sb.append((CharSequence) String.valueOf(value));
        }
    }

    /**
     * Blocks until task finishes, then returns its result or throws an ExecutionException that
     * wraps its failure. The caller must be off the main thread and off the looper thread named
     * below, and task must be non-null. Each of these checks throws before any waiting starts.
     */
    public static Object awaitTask(PendingTask task) throws InterruptedException, ExecutionException {
        boolean complete;
        Checks.checkNotMainThread("Must not be called on the main application thread");
        Looper myLooper = Looper.myLooper();
        String threadName = null;
        if (myLooper != null) {
            threadName = myLooper.getThread().getName();
        }
        if (Objects.equals(threadName, "GoogleApiHandler")) {
            throw new IllegalStateException("Must not be called on GoogleApiHandler thread.");
        }
        Checks.checkNotNull(task, "Task must not be null");
        // Reads the completion flag under the task's own lock, so a task that has already finished
        // is answered without registering any listeners.
        synchronized (task.lock) {
            complete = task.complete;
        }
        if (complete) {
            if (task.isSuccessful()) {
                return task.getResult();
            }
            throw new ExecutionException(task.getException());
        }
        // All three listeners share this awaiter. flushIfComplete runs after each add because the
        // task may finish between the flag read above and the registration.
        Awaiter awaiter = new Awaiter(0);
        DirectExecutor executor = ExecutorHolder.immediate;
        task.listeners.add(new OutcomeListener(executor, awaiter, 1));
        task.flushIfComplete();
        task.listeners.add(new OutcomeListener(executor, awaiter, 0));
        task.flushIfComplete();
        task.listeners.add(new CanceledListener(executor, awaiter));
        task.flushIfComplete();
        ((CountDownLatch) awaiter.latch).await();
        if (task.isSuccessful()) {
            return task.getResult();
        }
        throw new ExecutionException(task.getException());
    }

    /**
     * Rejects a null exception through the parameter check, then boxes the exception so it travels
     * as an ordinary value until throwIfFailed rethrows it.
     */
    public static final FailedResult wrapException(Throwable exception) {
        NullChecks.checkParameter(exception, "exception");
        return new FailedResult(exception);
    }

    /**
     * The outer null test keeps later calls free of the lock. The inner test stops two threads
     * that both saw null from parsing the list twice.
     */
    public static void initPublicSuffixList() {
        if (publicSuffixList == null) {
            synchronized (PublicSuffixDatabase.class) {
                if (publicSuffixList == null) {
                    URL resource = PublicSuffixDatabase.class.getResource("/mozilla/public-suffix-list.txt");
                    if (resource != null) {
                        try {
                            // The finally block closes the stream even when parsing throws. The
                            // field is assigned only after parsing returns, so no reader ever sees
                            // a partial list.
                            InputStream stream = resource.openStream();
                            SuffixList parsed;
                            try {
                                parsed = parseSuffixList(stream);
                            } finally {
                                stream.close();
                            }
                            publicSuffixList = parsed;
                        } catch (IOException ignored) {
                            Failures.raise();
                            throw null;
                        }
                    } else {
                        // If the resource is absent, a one-entry fallback list is built instead.
                        publicSuffixList = new SuffixList(Arrays.asList("com"));
                    }
                }
            }
        }
    }

    /**
     * Builds a new HttpRequestSettings that starts from every field of requestConfig and overrides
     * each field whose parameter key is set. getInt and getBoolean take the current field as their
     * default. Plain get lookups override only when non-null, and the value must hold the cast
     * type. inheritedFlag is copied unchanged. parameterStore must be an AbstractParameters, or
     * the first cast throws ClassCastException.
     */
    public static HttpRequestSettings mergeRequestConfig(ParameterStore parameterStore, HttpRequestSettings requestConfig) {
        boolean resultCircularRedirects;
        int resultRequestTimeout;
        int resultMaxRedirects;
        boolean resultExpectContinue;
        String resultCookieSpec;
        boolean resultStaleCheck;
        boolean resultInheritedFlag;
        boolean circularRedirectsCopy;
        boolean resultRelativeRedirects;
        Collection resultTargetSchemes;
        Collection resultProxySchemes;
        int resultSocketTimeout;
        int resultConnectTimeout;
        boolean staleCheckCopy;
        AbstractParameters parameters = (AbstractParameters) parameterStore;
        boolean expectContinue = requestConfig.expectContinue;
        HostAddress proxy = requestConfig.proxy;
        InetAddress localAddress = requestConfig.localAddress;
        boolean staleCheck = requestConfig.staleConnectionCheck;
        String cookieSpec = requestConfig.cookieSpec;
        boolean redirects = requestConfig.redirectsEnabled;
        boolean relativeRedirects = requestConfig.relativeRedirectsAllowed;
        boolean circularRedirects = requestConfig.circularRedirectsAllowed;
        int maxRedirects = requestConfig.maxRedirects;
        boolean authentication = requestConfig.authenticationEnabled;
        Collection targetSchemes = requestConfig.targetPreferredAuthSchemes;
        Collection proxySchemes = requestConfig.proxyPreferredAuthSchemes;
        int requestTimeout = requestConfig.connectionRequestTimeout;
        int connectTimeout = requestConfig.connectTimeout;
        int socketTimeout = requestConfig.socketTimeout;
        boolean inheritedFlag = requestConfig.inheritedFlag;
        int newSocketTimeout = parameters.getInt("http.socket.timeout", socketTimeout);
        boolean newStaleCheck = parameters.getBoolean("http.connection.stalecheck", staleCheck);
        int newConnectTimeout = parameters.getInt("http.connection.timeout", connectTimeout);
        boolean newExpectContinue = parameters.getBoolean("http.protocol.expect-continue", requestConfig.expectContinue);
        boolean newAuthentication = parameters.getBoolean("http.protocol.handle-authentication", authentication);
        boolean newCircularRedirects = parameters.getBoolean("http.protocol.allow-circular-redirects", circularRedirects);
        // The manager timeout must be stored as a Long and is narrowed to int, so values outside
        // int range wrap. When it is absent, connectionRequestTimeout is kept.
        Object managerTimeout = parameters.get("http.conn-manager.timeout");
        if (managerTimeout != null) {
            circularRedirectsCopy = newCircularRedirects;
            resultRequestTimeout = (int) ((Long) managerTimeout).longValue();
        } else {
            circularRedirectsCopy = newCircularRedirects;
            resultRequestTimeout = requestTimeout;
        }
        int newMaxRedirects = parameters.getInt("http.protocol.max-redirects", maxRedirects);
        boolean newRedirects = parameters.getBoolean("http.protocol.handle-redirects", redirects);
        // The key states the opposite sense, so both the default and the result are negated.
        // Example: with relativeRedirectsAllowed true and no key set, getBoolean returns the
        // default false, which is negated back to true. A stored true gives false.
        boolean newRelativeRedirects = !parameters.getBoolean("http.protocol.reject-relative-redirect", !relativeRedirects);
        Object proxyValue = parameters.get("http.route.default-proxy");
        if (proxyValue != null) {
            resultRelativeRedirects = newRelativeRedirects;
            proxy = (HostAddress) proxyValue;
        } else {
            resultRelativeRedirects = newRelativeRedirects;
        }
        Object localAddressValue = parameters.get("http.route.local-address");
        if (localAddressValue != null) {
            localAddress = (InetAddress) localAddressValue;
        }
        // In this branch and the next two, both arms carry over the same values; only the field
        // tied to the looked-up key differs.
        Object targetSchemesValue = parameters.get("http.auth.target-scheme-pref");
        if (targetSchemesValue != null) {
            resultExpectContinue = newExpectContinue;
            resultTargetSchemes = (Collection) targetSchemesValue;
            resultInheritedFlag = inheritedFlag;
        } else {
            resultInheritedFlag = inheritedFlag;
            resultExpectContinue = newExpectContinue;
            resultTargetSchemes = targetSchemes;
        }
        Object proxySchemesValue = parameters.get("http.auth.proxy-scheme-pref");
        if (proxySchemesValue != null) {
            resultMaxRedirects = newMaxRedirects;
            resultProxySchemes = (Collection) proxySchemesValue;
            resultCircularRedirects = circularRedirectsCopy;
            resultConnectTimeout = newConnectTimeout;
            resultSocketTimeout = newSocketTimeout;
            staleCheckCopy = newStaleCheck;
        } else {
            resultMaxRedirects = newMaxRedirects;
            resultCircularRedirects = circularRedirectsCopy;
            resultSocketTimeout = newSocketTimeout;
            resultConnectTimeout = newConnectTimeout;
            resultProxySchemes = proxySchemes;
            staleCheckCopy = newStaleCheck;
        }
        Object cookiePolicyValue = parameters.get("http.protocol.cookie-policy");
        if (cookiePolicyValue != null) {
            resultCookieSpec = (String) cookiePolicyValue;
            resultStaleCheck = staleCheckCopy;
        } else {
            resultStaleCheck = staleCheckCopy;
            resultCookieSpec = cookieSpec;
        }
        return new HttpRequestSettings(resultExpectContinue, proxy, localAddress, resultStaleCheck, resultCookieSpec, newRedirects, resultRelativeRedirects, resultCircularRedirects, resultMaxRedirects, newAuthentication, resultTargetSchemes, resultProxySchemes, resultRequestTimeout, resultConnectTimeout, resultSocketTimeout, resultInheritedFlag);
    }

    /**
     * Calls future.get again after each InterruptedException until the call returns or fails in
     * some other way. If any interrupt was seen, the thread's interrupt flag is set again before
     * the value is returned or the failure is rethrown, so callers can still observe the
     * interrupt. An ExecutionException or unchecked error from get is rethrown as is.
     */
    public static Object getUninterruptibly(Future future) throws ExecutionException {
        boolean interrupted = false;
        while (true) {
            try {
                Object value = future.get();
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                return value;
            } catch (InterruptedException ignored) {
                interrupted = true;
            } catch (Throwable error) {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                throw error;
            }
        }
    }

    /**
     * Returns true only when the feature cached in hasCnGoogleFeatureCache is present and the
     * device runs API level 30 or higher. Both lookups are stored in static fields on the first
     * call, so later calls skip PackageManager.
     */
    public static boolean isLegacyWatch(Context context) {
        boolean result = false;
        PackageManager packageManager = context.getPackageManager();
        if (isWatchCache == null) {
            isWatchCache = Boolean.valueOf(packageManager.hasSystemFeature("android.hardware.type.watch"));
        }
        isWatchCache.booleanValue();
        if (hasCnGoogleFeatureCache == null) {
            hasCnGoogleFeatureCache = Boolean.valueOf(context.getPackageManager().hasSystemFeature("cn.google"));
        }
        if (hasCnGoogleFeatureCache.booleanValue() && Build.VERSION.SDK_INT >= 30) {
            result = true;
        }
        return result;
    }

    /**
     * Reads lines in TextEncodings.CHARSET and returns one PublicSuffixRule per closed section.
     * Blank lines are skipped, lines starting with // are markers or comments, and other lines
     * count as entries only while a section is open. At end of input, whatever was collected is
     * returned, so a section that is still open is dropped. Any throwable is rethrown unchanged.
     * The reader is not closed here; the caller owns the stream.
     */
    public static SuffixList parseSuffixList(InputStream inputStream) {
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, TextEncodings.CHARSET);
            ArrayList sections = new ArrayList(2);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            PublicSuffixType publicSuffixType = null;
            ArrayList exceptions = null;
            ArrayList rules = null;
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    return new SuffixList(sections);
                }
                if (line.isEmpty()) {
                    continue;
                }
                if (!line.startsWith("//")) {
                    if (publicSuffixType != null) {
                        // The leading dot is stripped before the exception mark is checked.
                        // Example: .a.b becomes the rule a.b, !a.b becomes the exception a.b, and
                        // .!c becomes the exception c.
                        String entry = line.startsWith(".") ? line.substring(1) : line;
                        boolean isException = entry.startsWith("!");
                        if (isException) {
                            entry = entry.substring(1);
                        }
                        if (isException) {
                            ArrayList updatedExceptions = exceptions == null ? new ArrayList() : exceptions;
                            updatedExceptions.add(entry);
                            exceptions = updatedExceptions;
                        } else {
                            ArrayList updatedRules = rules == null ? new ArrayList() : rules;
                            updatedRules.add(entry);
                            rules = updatedRules;
                        }
                    }
                } else if (publicSuffixType == null) {
                    // Outside a section, only a BEGIN marker matters, and it fixes the type for
                    // the entries that follow.
                    if (line.contains("===BEGIN ICANN DOMAINS===")) {
                        publicSuffixType = PublicSuffixType.ICANN;
                    } else if (line.contains("===BEGIN PRIVATE DOMAINS===")) {
                        publicSuffixType = PublicSuffixType.PRIVATE;
                    }
                } else if (line.contains("===END ICANN DOMAINS===") || line.contains("===END PRIVATE DOMAINS===")) {
                    // Either END marker closes whichever section is open. A section without plain
                    // rules is skipped even if it had exceptions. All three holders are reset so
                    // that the next section starts empty.
                    if (rules != null) {
                        sections.add(new PublicSuffixRule(publicSuffixType, rules, exceptions));
                    }
                    publicSuffixType = null;
                    rules = null;
                    exceptions = null;
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Returns normally for any value that is not a FailedResult. Otherwise it throws the stored
     * exception, checked or not, through sneakyThrow.
     */
    public static final void throwIfFailed(Object value) {
        try {
            if (value instanceof FailedResult) {
                throw ((FailedResult) value).exception;
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Java bytes are signed, so the UTF-8 continuation bytes 0x80 to 0xBF are -128 to -65. The
     * test is true for every other byte: 0xBF (-65) gives false, while 0xC3 (-61) and 0x41 (65)
     * give true.
     */
    public static boolean isUtf8LeadByte(byte b) {
        return b > -65;
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
