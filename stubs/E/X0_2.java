// Stand-in for CameraX's UseCaseConfig, under the name the code uses: B is OPTION_ZSL_DISABLED.
package E;

public final class X0_2 {
  public static final h_2<Boolean> B = new h_2<>("camerax.core.useCase.zslDisabled", Boolean.class, null);
}
