package strings;

import java.util.Iterator;

import kotlin.text.StringsKt;

/** The lines of a text, as String.lineSequence() gives them. */
public final class TokenIterator implements Iterator<String> {
  private final Iterator<String> lines;

  public TokenIterator(CharSequence text) {
    this.lines = StringsKt.lineSequence(text).iterator();
  }

  @Override
  public boolean hasNext() {
    return lines.hasNext();
  }

  @Override
  public String next() {
    return lines.next();
  }
}
