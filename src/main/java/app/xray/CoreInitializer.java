/*
 * Calls libv2ray's static InitCoreEnv(String, String) by reflection, trying the capitalized name
 * and then the lowercase one. The first successful call returns. Each failure is logged, including
 * one where the method exists but throws. Only when both names fail is a NoSuchMethodError naming
 * both thrown.
 */
package app.xray;

import app.core.ErrorLogger;

import collections.CollectionUtils;
import libv2ray.Libv2ray;
import kotlin.collections.CollectionsKt;

/**
 * Calls libv2ray's InitCoreEnv under either of its exported names.
 */
public final class CoreInitializer {
    public static void initCoreEnv(String externalFilesDir, String deviceId) {
        for (String method : CollectionsKt.listOf("InitCoreEnv", "initCoreEnv")) {
            try {
                Libv2ray.class.getMethod(method, String.class, String.class).invoke(null, externalFilesDir, deviceId);
                return;
            } catch (Throwable error) {
                // Non-fatal.
                ErrorLogger.log(error);
            }
        }
        throw new NoSuchMethodError(CollectionUtils.join(CollectionsKt.listOf("InitCoreEnv", "initCoreEnv"), (String) null, (String) null, (String) null, (String) null, 63));
    }
}
