package expo.modules.tpvred;

public final class R {
    private R() {}
}
