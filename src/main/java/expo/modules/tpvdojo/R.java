package expo.modules.tpvdojo;

public final class R {
    private R() {}
}
