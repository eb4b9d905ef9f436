package feature.portrait;

/**
 * Feature / Portrait 层占位资源包名。
 */
public final class R {
    private R() { }
}
