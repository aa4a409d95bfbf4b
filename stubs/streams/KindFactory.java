// Stand-in for a plugin's factory that ServiceFactory's kind 1 returns, under the name the code
// uses: a type and its kind only.
package streams;

public final class KindFactory {
  public final int kind;

  public KindFactory(int kind) {
    this.kind = kind;
  }
}
