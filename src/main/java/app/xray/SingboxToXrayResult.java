/*
 * Holds a generated config JSON string together with a primary outbound tag and two lists of tags,
 * one for converted outbounds and one for skipped outbounds. equals, hashCode and toString all
 * cover the four fields in that order.
 */
package app.xray;

import kotlin.jvm.internal.Intrinsics;
import java.util.ArrayList;

public final class SingboxToXrayResult {
   public final String configJson;
   public final String primaryOutboundTag;
   public final ArrayList convertedOutboundTags;
   public final ArrayList skippedOutboundTags;

   public SingboxToXrayResult(String configJson, String primaryOutboundTag, ArrayList convertedOutboundTags, ArrayList skippedOutboundTags) {
      // Only primaryOutboundTag is null-checked. The other fields are stored as given, but equals
      // and hashCode call methods on them directly, so a null there throws NullPointerException.
      Intrinsics.checkNotNullParameter(primaryOutboundTag, "primaryOutboundTag");
      this.configJson = configJson;
      this.primaryOutboundTag = primaryOutboundTag;
      this.convertedOutboundTags = convertedOutboundTags;
      this.skippedOutboundTags = skippedOutboundTags;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SingboxToXrayResult)) {
         return false;
      } else {
         SingboxToXrayResult result = (SingboxToXrayResult)other;
         if (!this.configJson.equals(result.configJson)) {
            return false;
         } else if (!Intrinsics.areEqual(this.primaryOutboundTag, result.primaryOutboundTag)) {
            return false;
         } else if (!this.convertedOutboundTags.equals(result.convertedOutboundTags)) {
            return false;
         } else {
            return this.skippedOutboundTags.equals(result.skippedOutboundTags);
         }
      }
   }

   public int hashCode() {
      int hash = this.configJson.hashCode();
      // Uses the usual multiply-by-31 fold; int overflow simply wraps.
      return ((hash * 31 + this.primaryOutboundTag.hashCode()) * 31 + this.convertedOutboundTags.hashCode()) * 31 + this.skippedOutboundTags.hashCode();
   }

   public String toString() {
      return "SingboxToXrayResult(configJson=" + this.configJson + ", primaryOutboundTag=" + this.primaryOutboundTag + ", convertedOutboundTags=" + this.convertedOutboundTags + ", skippedOutboundTags=" + this.skippedOutboundTags + ')';
   }
}
