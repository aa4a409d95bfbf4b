// Stand-in for share_plus's SharePlusPendingIntent manager, under the name the code uses: built with its helper.
package B2;

public final class g {
  public final Object helper;

  public g(Object helper) {
    this.helper = helper;
  }
}
