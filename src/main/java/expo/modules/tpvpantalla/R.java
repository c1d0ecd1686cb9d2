package expo.modules.tpvpantalla;

public final class R {
    private R() {}
}
