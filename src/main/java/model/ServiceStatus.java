package model;

// State of the VPN service. name() is what Flutter receives.
public enum ServiceStatus {
  Stopped,
  Starting,
  Started
}
