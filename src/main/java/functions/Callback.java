package functions;

/** A target that DialerProxy forwards native callbacks to: a LogSink or a TunnelSocketProtector. */
public interface Callback {}
