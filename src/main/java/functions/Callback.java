package functions;

/** A target that DialerProxy forwards native callbacks to: a LogSink or a SocketProtector2. */
public interface Callback {}
