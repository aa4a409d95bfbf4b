package app.util;

import kotlin.Unit;

public final class UnitValue {
  public static final Unit instance = Unit.INSTANCE;
}
