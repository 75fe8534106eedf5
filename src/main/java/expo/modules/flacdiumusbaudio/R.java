package expo.modules.flacdiumusbaudio;

public final class R {
  private R() {}
}
