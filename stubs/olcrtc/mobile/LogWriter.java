// Stand-in for olcRTC's gomobile log writer interface.
package olcrtc.mobile;

public interface LogWriter {
  void writeLog(String line);
}
