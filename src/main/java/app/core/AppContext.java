package app.core;

import com.syteto.vpn.mira_vpn.Application;

public final class AppContext {
  public static Application get() {
    return Application.instance;
  }
}
