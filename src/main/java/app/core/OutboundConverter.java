/*
 * Turns subscription text or a config into an Xray config JSON string. Input is trimmed and first
 * offered to ShareLinkConverter; a non-null result is fed back through this same method. A JSON
 * object whose outbounds array has an entry with a non-empty protocol is re-serialized and
 * returned, and anything else goes to SingboxToXrayConverter, which must convert at least one
 * outbound tag.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

import app.xray.ShareLinkConverter;
import app.xray.SingboxToXrayConverter;
import app.xray.SingboxToXrayResult;
import app.xray.XrayAndroidOptions;
import strings.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class OutboundConverter {
    public static String normalizeOutbounds(String input, XrayAndroidOptions options) {
        Intrinsics.checkNotNullParameter(input, "content");
        Intrinsics.checkNotNullParameter(options, "options");
        String trimmedInput = StringUtils.trim(input).toString();
        String convertedInput = ShareLinkConverter.convertSubscription(trimmedInput);
        if (convertedInput != null) {
            // The recursion ends once convertSubscription returns null for the converted text.
            return normalizeOutbounds(convertedInput, options);
        }
        JSONArray outboundsArray;
        String jsonString;
        try {
            outboundsArray = new JSONObject(trimmedInput).optJSONArray("outbounds");
            if (outboundsArray != null) {
                int outboundCount = outboundsArray.length();
                for (int index = 0; index < outboundCount; index++) {
                    JSONObject outboundObject = outboundsArray.optJSONObject(index);
                    if (outboundObject != null) {
                        String protocol = outboundObject.optString("protocol");
                        Intrinsics.checkNotNullExpressionValue(protocol, "optString(...)");
                        if (protocol.length() > 0) {
                            // The first outbound with a protocol is enough to accept the whole
                            // input; it is parsed again and re-serialized, so the input's own
                            // whitespace is not kept.
                            jsonString = new JSONObject(trimmedInput).toString();
                            Intrinsics.checkNotNullExpressionValue(jsonString, "toString(...)");
                            return jsonString;
                        }
                    }
                }
            }
        } catch (Exception caught) {
            // not a config with Xray outbounds; converted below
        }
        // Reached by invalid JSON, a missing outbounds array or outbounds without a protocol.
        SingboxToXrayResult conversion = SingboxToXrayConverter.convert(trimmedInput, options);
        if (conversion.convertedOutboundTags.isEmpty()) {
            throw new UnsupportedOperationException("No convertible Xray outbounds were found");
        }
        return conversion.configJson;
    }
}
