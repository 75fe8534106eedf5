package expo.modules.flacdiumaudioengine;

public final class R {
  private R() {}
}
