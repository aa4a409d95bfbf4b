package app.core;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public final class AddressResolver {
  /** The numeric addresses of host; empty when it does not resolve. */
  public static List<String> resolve(String host) {
    ArrayList<String> addresses = new ArrayList<>();
    try {
      for (InetAddress address : InetAddress.getAllByName(host)) {
        addresses.add(address.getHostAddress());
      }
    } catch (Exception e) {
      ErrorLogger.log(e);
    }
    return addresses;
  }
}
