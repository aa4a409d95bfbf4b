/*
 * Runs a VPN tunnel over the olcRTC mobile transport. start picks a free local port, hands Mobile
 * a socket protector and a log writer through dynamic proxies, then configures and starts the
 * transport on that port and waits for it to be ready. Only after that does it open the TUN
 * interface and feed it to tun2socks, which forwards traffic to the same local port. The fields
 * hold the live TUN descriptor, tun2socks helper, port and running flag, and start, close and
 * releaseResources all share them. Any exception in start calls close, which stops the transport
 * and then frees the TUN side.
 */
package app.xray;

import app.core.ErrorLogger;
import app.core.ShareTunHelper;

import kotlin.Result.Failure;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.syteto.vpn.mira_vpn.bg.XrayVpnService;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;

import olcrtc.mobile.LogWriter;
import olcrtc.mobile.Mobile;
import olcrtc.mobile.SocketProtector;

import net.TunnelSocketProtector;

import kotlinx.coroutines.CoroutineScope;

import callbacks.LogSink;

import kotlinx.coroutines.CoroutineScopeKt;
import kotlin.io.CloseableKt;

public final class OlcRtcTunnel implements TunnelEngine {
    /**
     * TUN descriptor returned by establishTunInterface. It is null before start reaches that step
     * and after releaseResources.
     */
    public ParcelFileDescriptor tunFd;
    public ShareTunHelper tunnel;
    /**
     * Port picked by the probe ServerSocket in start. Both the transport and tun2socks receive it,
     * so they meet on the same loopback port.
     */
    public int localPort;
    /**
     * Set to true right after startWithTransport, before waitReady. A failure while waiting
     * therefore still makes close send stop. close clears it in its finally block.
     */
    public boolean running;
    public final XrayVpnService vpnService;
    public final TunOptions tunOptions;
    public final ParsedOlcboxConfig settings;
    public final int mtu;
    public final String dns;
    public final MobileBridge core;

    public OlcRtcTunnel(XrayVpnService xrayVpnService, TunOptions tunOptions, ParsedOlcboxConfig parsedOlcboxConfig, int mtu, String dns, MobileBridge mobileBridge) {
        this.vpnService = xrayVpnService;
        this.tunOptions = tunOptions;
        this.settings = parsedOlcboxConfig;
        this.mtu = mtu;
        this.dns = dns;
        this.core = mobileBridge;
    }

    /**
     * Tears down only the local side, in a fixed order: stop tun2socks and cancel the helper's
     * coroutine scope, then close the TUN descriptor. Each step has its own try, so a failure in
     * the first step still lets the descriptor close. Both fields are nulled either way, so a
     * second call does nothing. The transport is left alone.
     */
    public final void releaseResources() {
        try {
            ShareTunHelper shareTunHelper = this.tunnel;
            if (shareTunHelper != null) {
                shareTunHelper.stopTun2Socks();
                CoroutineScopeKt.cancel((CoroutineScope) shareTunHelper.activity, null);
            }
        } catch (Throwable th) {
            ErrorLogger.log(th);
        }
        this.tunnel = null;
        try {
            ParcelFileDescriptor parcelFileDescriptor = this.tunFd;
            if (parcelFileDescriptor != null) {
                parcelFileDescriptor.close();
            }
        } catch (Throwable th) {
            ErrorLogger.log(th);
        }
        this.tunFd = null;
    }

    @Override // app.xray.TunnelEngine
    public final void close() {
        // When running is false, this asks the transport whether it is running. A query that
        // throws or returns a non-Boolean counts as not running, and in that case only local
        // resources are freed.
        boolean wasRunning = this.running;
        MobileBridge mobileBridge = this.core;
        if (!wasRunning) {
            // Not marked running: ask the transport itself, treating a failed query as not running
            Object result;
            try {
                Object answer = mobileBridge.invokeMobile("isRunning");
                result = Boolean.valueOf(answer instanceof Boolean ? ((Boolean) answer).booleanValue() : false);
            } catch (Throwable th) {
                result = ErrorLogger.log(th);
            }
            // The logger's return value becomes the result here. When that value is a Failure it
            // is mapped to false, so an exception during the query leads to release only.
            if (result instanceof Failure) {
                result = Boolean.FALSE;
            }
            if (!((Boolean) result).booleanValue()) {
                releaseResources();
                return;
            }
        }
        Log.i("A/BoostOlcbox", "Stopping olcRTC mobile transport");
        try {
            try {
                // Errors from stop are logged and swallowed, so the flag is still cleared and
                // releaseResources still runs.
                mobileBridge.invokeMobile("stop");
            } catch (Throwable th) {
                ErrorLogger.log(th);
            }
            Log.i("A/BoostOlcbox", "olcRTC mobile transport stopped");
        } finally {
            this.running = false;
        }
        releaseResources();
    }

    @Override // app.xray.TunnelEngine
    public final void start() {
        TunOptions tunOptions = this.tunOptions;
        XrayVpnService xrayVpnService = this.vpnService;
        ParsedOlcboxConfig parsedOlcboxConfig = this.settings;
        String transport = parsedOlcboxConfig.transport;
        MobileBridge mobileBridge = this.core;
        try {
            releaseResources();
            // Reserve a free local port for the transport
            ServerSocket serverSocket = new ServerSocket(0);
            int freePort;
            try {
                // ServerSocket(0) lets the OS choose an ephemeral port, e.g. 41234. The socket is
                // closed right after reading the port so the transport can bind it. If reading the
                // port throws, closeFinally closes the socket while keeping th as the primary
                // exception.
                freePort = serverSocket.getLocalPort();
            } catch (Throwable th) {
                CloseableKt.closeFinally(serverSocket, th);
                throw th;
            }
            serverSocket.close();
            this.localPort = freePort;
            TunnelSocketProtector socketProtector = new TunnelSocketProtector(5, this);
            // The protector and the log sink are wrapped as SocketProtector and LogWriter proxies
            // and set on Mobile by reflection. This happens before the transport is configured and
            // started.
            Object protector = Proxy.newProxyInstance(SocketProtector.class.getClassLoader(), new Class[]{SocketProtector.class}, new DialerProxy(socketProtector, 1));
            Mobile.class.getMethod("setProtector", SocketProtector.class).invoke(null, protector);
            LogSink logSink = new LogSink(3);
            Object logWriter = Proxy.newProxyInstance(LogWriter.class.getClassLoader(), new Class[]{LogWriter.class}, new DialerProxy(logSink, 2));
            Mobile.class.getMethod("setLogWriter", LogWriter.class).invoke(null, logWriter);
            String dnsServer = this.dns;
            mobileBridge.configureMobile(transport, parsedOlcboxConfig.vp8Fps, parsedOlcboxConfig.vp8Batch, dnsServer);
            mobileBridge.startWithTransport(parsedOlcboxConfig.provider, parsedOlcboxConfig.roomId, parsedOlcboxConfig.clientId, transport, parsedOlcboxConfig.key, this.localPort);
            this.running = true;
            // Blocks on the transport's readiness, passing 25000 as the argument, before the TUN
            // interface exists.
            mobileBridge.invokeMobile("waitReady", 25000L);
            ParcelFileDescriptor tunInterface = XrayConfigBuilder.establishTunInterface(xrayVpnService, tunOptions);
            this.tunFd = tunInterface;
            ShareTunHelper shareTunHelper = new ShareTunHelper(xrayVpnService);
            // tun2socks reads packets from the new TUN descriptor and forwards them to localPort,
            // using this.mtu and the IPv6 flag from the options.
            shareTunHelper.startTun2Socks(tunInterface, new Tun2SocksOptions(this.mtu, this.localPort, null, tunOptions.enableIpv6, 450));
            this.tunnel = shareTunHelper;
        } catch (Exception e) {
            // close sees running as true once startWithTransport has returned, so the transport is
            // stopped before local resources are released.
            close();
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes the cast unchecked, so the original throwable object is thrown as is.
        // The RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
