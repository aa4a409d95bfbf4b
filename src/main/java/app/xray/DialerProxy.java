/*
 * Acts as a dynamic-proxy handler whose behaviour depends on kind, so one class can implement
 * three callback interfaces. Kind 0 protects sockets through the VPN service, kind 1 protects them
 * through a TunnelSocketProtector, and any other kind forwards log lines to a LogSink. Calls a
 * kind does not recognize return null, or false or zero for some primitive return types.
 */
package app.xray;

import com.syteto.vpn.mira_vpn.bg.XrayVpnService;

import callbacks.LogSink;
import functions.Callback;
import kotlin.jvm.internal.Intrinsics;
import net.TunnelSocketProtector;
import strings.StringUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public final class DialerProxy implements InvocationHandler {
    // 0: dialer controller backed by the VPN service, 1: socket protector, otherwise: log writer.
    public final int kind;
    public final Object target;

    /**
     * Always selects kind 0, with the VPN service as the target.
     */
    public DialerProxy(XrayVpnService service, LibXrayBridge bridge) {
        this.kind = 0;
        this.target = service;
    }

    @Override // java.lang.reflect.InvocationHandler
    public Object invoke(Object proxy, Method method, Object[] args) {
        String message;
        switch (this.kind) {
            case 0:
                XrayVpnService xrayVpnService = (XrayVpnService) this.target;
                String name = method.getName();
                // Any method whose name contains ProtectFd or protectFd (case-sensitive) protects
                // the fd passed as its first numeric argument. A missing or non-numeric argument
                // gives false.
                if (!StringUtils.contains(name, "ProtectFd", false) && !StringUtils.contains(name, "protectFd", false)) {
                    if (Intrinsics.areEqual(name, "toString")) {
                        return "LibXrayDialerController";
                    }
                    // Boolean, int, long, float and double return types get false or zero so that
                    // unboxing the result does not fail; all other types get null.
                    Class returnType = method.getReturnType();
                    if (returnType.equals(Boolean.TYPE)) {
                        return Boolean.FALSE;
                    }
                    if (returnType.equals(Integer.TYPE)) {
                        return 0;
                    }
                    if (returnType.equals(Long.TYPE)) {
                        return 0L;
                    }
                    if (returnType.equals(Float.TYPE)) {
                        return Float.valueOf(0.0f);
                    }
                    if (returnType.equals(Double.TYPE)) {
                        return Double.valueOf(0.0d);
                    }
                    if (returnType.equals(Void.TYPE)) {
                        return null;
                    }
                    return null;
                }
                Object firstArg = args == null || args.length == 0 ? null : args[0];
                Number number = firstArg instanceof Number ? (Number) firstArg : null;
                return Boolean.valueOf(number != null && xrayVpnService.protect(number.intValue()));
            case 1:
                if (!Intrinsics.areEqual(method.getName(), "protect")) {
                    return null;
                }
                Object socketArg = args == null || args.length == 0 ? null : args[0];
                // Only a Long first argument is used, narrowed to int; any other argument passes
                // -1 to the protector.
                Long socket = socketArg instanceof Long ? (Long) socketArg : null;
                return (Boolean) ((TunnelSocketProtector) this.target).protect(socket != null ? (int) socket.longValue() : -1);
            default:
                LogSink logSink = (LogSink) this.target;
                if (!Intrinsics.areEqual(method.getName(), "writeLog")) {
                    return null;
                }
                if (args == null || args.length == 0) {
                    message = null;
                } else {
                    Object logArg = args[0];
                    message = logArg != null ? logArg.toString() : null;
                }
                // A missing or null argument is written as an empty string, so the sink never
                // receives null.
                if (message == null) {
                    message = "";
                }
                logSink.write(message);
                return null;
        }
    }

    /**
     * The callback must be the TunnelSocketProtector or LogSink that kind implies, or the cast in
     * invoke fails when the proxy is called.
     */
    public DialerProxy(Callback callback, int kind) {
        this.kind = kind;
        this.target = callback;
    }
}
