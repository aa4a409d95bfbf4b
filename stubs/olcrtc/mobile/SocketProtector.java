// Stand-in for olcRTC's gomobile socket protector interface.
package olcrtc.mobile;

public interface SocketProtector {
  boolean protect(long fd);
}
