package model;

// Alerts sent on "com.syteto.vpn/service.alerts". name() is what Flutter receives.
public enum ServiceAlert {
  EmptyConfiguration,
  StartService,
  RequestVPNPermission
}
