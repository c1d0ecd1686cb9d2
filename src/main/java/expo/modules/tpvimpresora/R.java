package expo.modules.tpvimpresora;

public final class R {
    private R() {}
}
