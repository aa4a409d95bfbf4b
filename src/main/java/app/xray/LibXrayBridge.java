/*
 * Drives the gomobile libXray class, supplied by the caller, through reflection, looking each
 * static method up under a capitalized name and then a lowercase one. runXrayFromJson and testXray
 * pack their arguments into a JSON object, Base64-encode it and call the library through
 * callLibXray. They then pass the Base64 reply to checkResponseError, which throws when the
 * decoded JSON carries an error text. registerServiceCallback wraps the service in a
 * DialerProxy-backed proxy and hands it to a callback setter. libXrayClassNames lists names a
 * caller can try when loading the class.
 */
package app.xray;

import android.util.Base64;

import com.syteto.vpn.mira_vpn.bg.XrayVpnService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import strings.StringUtils;
import kotlin.collections.CollectionsKt;

/**
 * Reflection bridge to the gomobile libXray class.
 *
 * - Requests and responses are Base64-encoded JSON.
 * - Callbacks are Java dynamic proxies for the interface the setter expects.
 */
public final class LibXrayBridge {

    /**
     * Only static methods are invoked on it; every invoke passes null as the receiver.
     */
    public final Class<?> libXrayClass;

    public LibXrayBridge(Class<?> libXrayClass) {
        this.libXrayClass = libXrayClass;
    }

    /**
     * Name order beats method order: all methods are scanned for the first name before the second
     * is tried, and a match is returned whatever its parameters; null means neither name exists.
     */
    public Method findMethod(String... names) {
        for (String name : names) {
            for (Method method : libXrayClass.getMethods()) {
                if (method.getName().equals(name)) return method;
            }
        }
        return null;
    }

    /**
     * A missing state method or any non-Boolean result counts as not running.
     */
    public boolean isXrayRunning() throws IllegalAccessException, InvocationTargetException {
        Method m = findMethod("GetXrayState", "getXrayState");
        if (m == null) return false;
        Object value = m.invoke(null);
        return value instanceof Boolean && (Boolean) value;
    }

    public void runXrayFromJson(String datDir, String mphCachePath, String configJson)
            throws IllegalAccessException, InvocationTargetException, JSONException {
        // JSONObject.put drops a key whose value is null, so a null argument leaves its field out
        // of the request.
        String input = new JSONObject()
            .put("datDir", datDir)
            .put("mphCachePath", mphCachePath)
            .put("configJSON", configJson)
            .toString();

        // NO_WRAP keeps the encoded request on one line without inserted line breaks.
        String encoded = Base64.encodeToString(input.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        String response = callLibXray("RunXrayFromJSON", "runXrayFromJSON", encoded);
        checkResponseError(response);
    }

    public void testXray(String datDir, String mphCachePath, String configPath)
            throws IllegalAccessException, InvocationTargetException, JSONException {
        // Same request shape as runXrayFromJson, except the config is named by file path under
        // configPath instead of passed inline.
        String input = new JSONObject()
            .put("datDir", datDir)
            .put("mphCachePath", mphCachePath)
            .put("configPath", configPath)
            .toString();

        String encoded = Base64.encodeToString(input.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        String response = callLibXray("TestXray", "testXray", encoded);
        checkResponseError(response);
    }

    public void resetDns() {
        try {
            Method m = findMethod("ResetDns", "resetDns");
            if (m != null) {
                m.invoke(null);
            }
        } catch (Throwable error) {
            // Reflection errors are rethrown unchanged through sneakyThrow, so callers can get
            // checked exceptions this method does not declare; a missing ResetDns is skipped
            // silently.
            throw sneakyThrow(error);
        }
    }

    /**
     * Passes a dynamic proxy of the setter's callback interface, backed by DialerProxy, to libXray.
     * Prefers a setter whose single parameter is an interface.
     */
    public void registerServiceCallback(String callbackSetterName, String fallbackCallbackSetterName, XrayVpnService service)
            throws IllegalAccessException, InvocationTargetException {
        String[] candidates = new String[] { callbackSetterName, fallbackCallbackSetterName };
        Method callbackMethod = null;
        Class<?> callbackType = null;

        for (Method method : libXrayClass.getMethods()) {
            // First pass takes a setter, under either name, whose single parameter is an
            // interface, since only interfaces can be proxied.
            if (!Arrays.asList(callbackSetterName, fallbackCallbackSetterName).contains(method.getName())) continue;
            if (method.getParameterTypes().length != 1) continue;
            Class<?> param = method.getParameterTypes()[0];
            if (param.isInterface()) {
                callbackMethod = method;
                callbackType = param;
                break;
            }
        }

        if (callbackMethod == null) {
            // Second pass takes any method with either name. A setter with no parameters leaves
            // callbackType null, and a non-interface parameter builds no proxy; in both cases
            // nothing is invoked.
            callbackMethod = findMethod(candidates);
            if (callbackMethod == null) return;
            Class<?>[] params = callbackMethod.getParameterTypes();
            callbackType = params.length == 0 ? null : params[0];
        }

        Object proxy = null;
        if (callbackType != null && callbackType.isInterface()) {
            InvocationHandler handler = new DialerProxy(service, this);
            // The proxy uses the interface's own class loader and implements only that interface;
            // DialerProxy receives both the service and this bridge.
            proxy = Proxy.newProxyInstance(callbackType.getClassLoader(), new Class[] { callbackType }, handler);
        }

        if (proxy != null) callbackMethod.invoke(null, proxy);
    }

    public String callLibXray(String primaryName, String fallbackName, Object... args)
            throws IllegalAccessException, InvocationTargetException {
        Method method = findMethod(primaryName, fallbackName);
        if (method == null) {
            throw new IllegalStateException("libXray method " + primaryName + " not found");
        }
        // The arguments are passed as a copied array. A null or non-String result fails with
        // IllegalStateException, so callers always get a String.
        Object result = method.invoke(null, Arrays.copyOf(args, args.length));
        if (!(result instanceof String)) {
            throw new IllegalStateException("libXray method " + primaryName + " returned null");
        }
        return (String) result;
    }

    public static void checkResponseError(String encodedResponse) throws JSONException {
        // Android's Base64.decode throws IllegalArgumentException on malformed input, which
        // propagates to the caller.
        byte[] decoded = Base64.decode(encodedResponse, Base64.DEFAULT);
        String decodedText = StringUtils.trim(new String(decoded, StandardCharsets.UTF_8)).toString();
        // A reply that is blank or does not start with "{" after trimming is treated as success.
        if (StringUtils.isBlank(decodedText) || !StringUtils.startsWith(decodedText, "{")) return;

        JSONObject json = new JSONObject(decodedText);
        // Keys are checked in the order error, err, message, and the first with a non-empty value
        // other than the text null becomes the message. For example, {"err":" timeout "} throws
        // IllegalStateException("timeout").
        for (String key : CollectionsKt.listOf("error", "err", "message")) {
            if (json.has(key) && !json.isNull(key)) {
                String value = json.opt(key) == null ? "" : StringUtils.trim(json.opt(key).toString()).toString();
                if (!value.isEmpty() && !value.equals("null")) throw new IllegalStateException(value);
            }
        }
        if (json.has("data") && !json.isNull("data")) {
            Object data = json.opt("data");
            if (data != null) data.toString();
        } else if (json.has("result") && !json.isNull("result")) {
            Object result = json.opt("result");
            if (result != null) result.toString();
        }
    }

    /**
     * Candidate fully qualified names for the libXray class, differing only in package path.
     */
    public static final List<String> libXrayClassNames = CollectionsKt.listOf(
        "go.libxray.LibXray",
        "go.libXray.LibXray",
        "libXray.LibXray"
    );

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates as is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
