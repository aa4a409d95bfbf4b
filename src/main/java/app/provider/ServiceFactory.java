/*
 * Maps an int kind to one object: a fixed number, a few plain instances, the notification manager,
 * the shared preferences store, or an Xray or native bridge backend. Several kinds load native
 * libraries or classes on demand and turn a load failure into a null result. Case 8 reads
 * CoreEnvironment.lazyBackend to choose between the two backends held in RuntimeBackend. The
 * default case reads the same field and, if it is set, builds a core controller by reflection with
 * a proxied callback handler.
 */
package app.provider;

import app.result.ResultCompat;
import app.util.BackendHolder;

import app.xray.BoostOlcboxController;
import app.xray.CoreCallbackInvocationHandler;
import app.xray.CoreEnvironment;
import app.xray.CoreInitializer;
import app.xray.CoreReflector;
import app.xray.LibXrayBridge;
import app.xray.Libv2rayBackend;
import app.xray.MobileBridge;
import app.xray.RuntimeBackend;
import app.xray.XrayAndroidOptions;
import app.xray.XrayCoreController;

import android.app.NotificationManager;
import android.util.Log;

import com.syteto.vpn.mira_vpn.Application;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import libv2ray.CoreCallbackHandler;
import libv2ray.Libv2ray;

import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import olcrtc.mobile.Mobile;

import services.DefaultService;

import streams.KindFactory;
import kotlin.ResultKt;

/**
 * Each call to invoke() builds or looks up the single object that matches kind. Kinds 10 to 12 and the
 * default case return null instead of throwing when their native code or classes cannot be loaded.
 */
public final class ServiceFactory implements Function0<Object> {
    /**
     * Set once in the constructor; chooses the branch in invoke().
     */
    public final int kind;

    public ServiceFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return 33554432;
            case 1:
                return new KindFactory(1);
            case 2:
                return new DefaultService();
            case 3: {
                Application application = Application.instance;
                Object systemService = application.getSystemService(NotificationManager.class);
                // Fails fast with an exception if the service lookup gives null, instead of
                // returning null.
                Intrinsics.checkNotNull(systemService);
                return (NotificationManager) systemService;
            }
            case 4: {
                Application application = Application.instance;
                return application.getApplicationContext().getSharedPreferences("FlutterSharedPreferences", 0);
            }
            case 5:
                return Unit.INSTANCE;
            case 6: {
                Libv2rayBackend libv2rayBackend = new Libv2rayBackend();
                libv2rayBackend.activeConfig = new XrayAndroidOptions(null, 4095);
                return libv2rayBackend;
            }
            case 7:
                return new XrayCoreController();
            case 8: {
                BackendHolder tunBackend = RuntimeBackend.tunBackend;
                ((Libv2rayBackend) tunBackend.get()).getClass();
                // Uses the tun backend when a core initializer is present, and otherwise the proxy
                // backend.
                return ((CoreInitializer) CoreEnvironment.lazyBackend.get()) != null ? (Libv2rayBackend) tunBackend.get() : (XrayCoreController) RuntimeBackend.proxyBackend.get();
            }
            case 9:
                return new BoostOlcboxController();
            case 10: {
                Object bridge;
                try {
                    System.loadLibrary("olcjn");
                    // Reading the static field initializes the Mobile class, so a missing native
                    // binding fails here and is caught below.
                    int loaded = Mobile.a;
                    return new MobileBridge();
                } catch (Throwable error) {
                    bridge = ResultKt.createFailure(error);
                }

                // Only reached after the catch, so bridge holds a failure; it is logged and null
                // is returned.
                Throwable failure = ResultCompat.exceptionOrNull(bridge);
                if (failure != null) {
                    Log.w("A/OlcRtcMobile", "olcrtc mobile bindings are unavailable", failure);
                }
                if (bridge instanceof Result.Failure) {
                    return null;
                }
                return (MobileBridge) bridge;
            }
            case 11:
                // Tries each class name in list order and returns a bridge for the first one that
                // loads; if none loads, the result is null.
                Iterator it = ((List<String>) LibXrayBridge.libXrayClassNames).iterator();
                while (it.hasNext()) {
                    try {
                        Class<?> cls = Class.forName((String) it.next());
                        return new LibXrayBridge(cls);
                    } catch (Throwable e) {
                        ResultKt.createFailure(e);
                    }
                }

                return null;
            case 12:
                try {
                    // Reading the field initializes Libv2ray, so a missing library is caught and
                    // gives null.
                    int loaded = Libv2ray.a;
                    return new CoreInitializer();
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                    return null;
                }

            default: {
                // With no core initializer present the result is null, and no proxy or reflection
                // is attempted.
                if (((CoreInitializer) CoreEnvironment.lazyBackend.get()) != null) {
                    CoreCallbackInvocationHandler coreCallback = CoreEnvironment.callbackHandler;

                    Intrinsics.checkNotNullParameter(coreCallback, "invocationHandler");
                    // Proxy implementing CoreCallbackHandler that sends each callback to the
                    // shared invocation handler.
                    Object callbackProxy = Proxy.newProxyInstance(
                            CoreCallbackHandler.class.getClassLoader(),
                            new Class[]{CoreCallbackHandler.class},
                            coreCallback
                    );

                    Intrinsics.checkNotNullExpressionValue(callbackProxy, "newProxyInstance(...)");

                    // Tries the two factory names in order; a failure for one name is swallowed
                    // and the next is tried.
                    for (String factoryName : (List<String>) ArraysKt.asList(new String[]{"NewCoreController", "newCoreController"})) {
                        try {
                            Method[] methods = Libv2ray.class.getMethods();
                            Intrinsics.checkNotNullExpressionValue(methods, "getMethods(...)");

                            // First method with this name taking a single interface argument.
                            Method factory = null;
                            // Linear scan; if no method matches, the NoSuchElementException is
                            // caught and the next name is tried.
                            int methodCount = methods.length;
                            int index = 0;
                            while (true) {
                                if (index < methodCount) {
                                    Method method = methods[index];
                                    if (Intrinsics.areEqual(method.getName(), factoryName) && method.getParameterTypes().length == 1 && method.getParameterTypes()[0].isInterface()) {
                                        factory = method;
                                        break;
                                    }
                                    index++;
                                } else {
                                    throw new NoSuchElementException("Array contains no element matching the predicate.");
                                }
                            }

                            // Static call, so the receiver is null; the proxy is the single
                            // interface argument.
                            Object controller = factory.invoke(null, callbackProxy);
                            if (controller != null) {
                                return new CoreReflector(controller);
                            }
                            // Caught below, so a null controller moves on to the next name.
                            throw new IllegalStateException("null CoreController");
                        } catch (Throwable e) {
                            ResultKt.createFailure(e);
                        }
                    }

                    // Reached only after both names fail; this error is outside the try and
                    // reaches the caller.
                    throw new NoSuchMethodError("newCoreController");
                }
                else
                    return null;
            }
        }
    }
}
