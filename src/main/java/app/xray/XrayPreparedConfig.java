/*
 * Bundles a config JSON string with optional TunOptions and Tun2SocksOptions. equals compares all
 * three fields with null-tolerant checks. Either options field may be null, while configJson must
 * be non-null for hashCode.
 */
package app.xray;

import kotlin.jvm.internal.Intrinsics;

public final class XrayPreparedConfig {
   public final String configJson;
   public final TunOptions tunOptions;
   public final Tun2SocksOptions tun2SocksOptions;

   public XrayPreparedConfig(String configJson, TunOptions tunOptions, Tun2SocksOptions tun2SocksOptions) {
      this.configJson = configJson;
      this.tunOptions = tunOptions;
      this.tun2SocksOptions = tun2SocksOptions;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof XrayPreparedConfig)) {
         return false;
      } else {
         XrayPreparedConfig config = (XrayPreparedConfig)other;
         if (!Intrinsics.areEqual(this.configJson, config.configJson)) {
            return false;
         } else if (!Intrinsics.areEqual(this.tunOptions, config.tunOptions)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.tun2SocksOptions, config.tun2SocksOptions);
         }
      }
   }

   /**
    * configJson is dereferenced directly here, unlike in equals, so a null JSON string makes
    * hashCode throw.
    */
   public int hashCode() {
      int hash = this.configJson.hashCode();
      TunOptions tunOptions = this.tunOptions;
      int fieldHash;
      if (tunOptions == null) {
         fieldHash = 0;
      } else {
         fieldHash = tunOptions.hashCode();
      }

      // A null TunOptions contributes 0. For example, two configs with equal JSON and both options
      // null hash as configJson.hashCode() multiplied by 961.
      hash = (hash * 31 + fieldHash) * 31;
      fieldHash = 0;
      Tun2SocksOptions tun2SocksOptions = this.tun2SocksOptions;
      // Same rule for Tun2SocksOptions: null adds 0, otherwise its own nine-field hash is added.
      if (tun2SocksOptions != null) {
         fieldHash = tun2SocksOptions.hashCode();
      }

      return hash + fieldHash;
   }

   public String toString() {
      return "XrayPreparedConfig(configJson=" + this.configJson + ", tunOptions=" + this.tunOptions + ", tun2SocksOptions=" + this.tun2SocksOptions + ')';
   }
}
