package expo.modules.defaultbrowser;

public final class R {
  private R() {}
}
