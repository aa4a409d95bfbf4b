package app.bridge;

// Method names of the "com.syteto.vpn/method" channel.
public enum MethodName {
  Setup,
  ParseConfig,
  ValidateConfig,
  changeHiddifyOptions,
  ChangeOptions,
  GenerateConfig,
  BuildConfig,
  Start,
  Stop,
  Restart,
  SelectOutbound,
  UrlTest,
  ProfileDelayTest,
  ClearLogs,
  GenerateWarpConfig,
  GetStatus,
  FetchSubscription;

  /** The snake_case form of the constant's name: ProfileDelayTest gives "profile_delay_test". */
  public String wireName() {
    return name().replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(java.util.Locale.ROOT);
  }
}
