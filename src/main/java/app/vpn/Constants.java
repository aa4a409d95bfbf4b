/*
 * Holds one shared ServiceFactory built with argument 5 when the class loads.
 */
package app.vpn;

import app.provider.ServiceFactory;

public abstract class Constants {
  public static final ServiceFactory sentinel = new ServiceFactory(5);
}
