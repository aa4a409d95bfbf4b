/*
 * Calls static methods of the Mobile class by reflection, matching by name and argument count
 * rather than parameter types. configureMobile issues its setter calls in a fixed order.
 * startWithTransport adapts to whichever start method exists, taking 7 or 8 parameters.
 */
package app.xray;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import olcrtc.mobile.Mobile;

/**
 * Reflection bridge to olcrtc.mobile.Mobile.
 */
public final class MobileBridge {
    public Object invokeMobile(String name, Object... args)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method selected = null;
        for (Method candidate : Mobile.class.getMethods()) {
            // The first method with the right name and arity wins. Types are not checked, so a
            // mismatched argument fails inside invoke with IllegalArgumentException.
            if (candidate.getName().equals(name) && candidate.getParameterTypes().length == args.length) {
                selected = candidate;
                break;
            }
        }
        if (selected == null) {
            throw new NoSuchMethodException("olcrtc.mobile.Mobile." + name + "/" + args.length);
        }
        return selected.invoke(null, Arrays.copyOf(args, args.length));
    }

    /**
     * Pre-start setup:
     * setProviders(), setLink("direct"), setTransport(transport), setDNS(dns), setVP8Options(fps, batch).
     */
    public void configureMobile(String transport, long vp8Fps, long vp8Batch, String dns)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        invokeMobile("setProviders");
        invokeMobile("setLink", "direct");
        invokeMobile("setTransport", transport);
        invokeMobile("setDNS", dns);
        // vp8Fps and vp8Batch are boxed as Long, so the target must take long or Long parameters.
        invokeMobile("setVP8Options", vp8Fps, vp8Batch);
    }

    /**
     * Supports both the 8-argument startWithTransport (with transport) and the older 7-argument one;
     * the last two arguments are passed as empty strings.
     */
    public void startWithTransport(String provider, String roomId, String clientId, String transport, String dns, int port)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method selected = null;
        for (Method candidate : Mobile.class.getMethods()) {
            if (!candidate.getName().equals("startWithTransport")) continue;
            // getMethods has no defined order, so when both the 7- and 8-parameter forms exist,
            // either may be chosen.
            if (candidate.getParameterTypes().length == 7 || candidate.getParameterTypes().length == 8) {
                selected = candidate;
                break;
            }
        }
        if (selected == null) throw new NoSuchMethodException("olcrtc.mobile.Mobile.startWithTransport");
        if (selected.getParameterTypes().length == 8) {
            // The port is passed as a long; the 7-parameter form below is the same call minus the
            // transport argument.
            selected.invoke(null, provider, roomId, clientId, transport, dns, (long) port, "", "");
        } else if (selected.getParameterTypes().length == 7) {
            selected.invoke(null, provider, roomId, clientId, dns, (long) port, "", "");
        } else {
            throw new NoSuchMethodException("Unsupported startWithTransport signature");
        }
    }
}
