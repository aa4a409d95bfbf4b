/*
 * Chooses which XrayCore implementation serves the app, based on the "runtime_backend" preference.
 * Each backend sits in a static BackendHolder built from a numbered ServiceFactory. currentBackend
 * returns the boost_wb controller only for the exact value "boost_wb" and the libxray backend
 * otherwise. setRuntimeBackend normalises the input before storing it.
 */
package app.xray;

import app.util.BackendHolder;

import app.bridge.AppPrefs;

import app.provider.ServiceFactory;

import java.util.Locale;

import strings.StringUtils;

public abstract class RuntimeBackend {
    public static final BackendHolder tunBackend = new BackendHolder(new ServiceFactory(6));
    public static final BackendHolder proxyBackend = new BackendHolder(new ServiceFactory(7));
    public static final BackendHolder libxrayBackend = new BackendHolder(new ServiceFactory(8));
    public static final BackendHolder boostWbBackend = new BackendHolder(new ServiceFactory(9));

    public static XrayCore currentBackend() {
        String runtimeBackend = AppPrefs.getRuntimeBackend();
        // The "libxray" test adds nothing: "libxray", empty and unknown values all fall through to
        // the libxray backend.
        if (!runtimeBackend.equals("libxray") && runtimeBackend.equals("boost_wb")) {
            return (BoostOlcboxController) boostWbBackend.get();
        }
        return (XrayCore) libxrayBackend.get();
    }

    public static void setRuntimeBackend(String transportType) {
        // Example: " BOOST_WB " trims and lowercases to "boost_wb" and is stored as is. "Xray"
        // becomes "xray" and is stored as "libxray".
        String lowerCase = StringUtils.trim(transportType).toString().toLowerCase(Locale.ROOT);
        String value = !lowerCase.equals("boost_wb") ? "libxray" : "boost_wb";
        AppPrefs.getPreferences().edit().putString("runtime_backend", value).apply();
        // After saving, this fetches the newly selected backend from its holder and discards the
        // result.
        currentBackend();
    }
}
