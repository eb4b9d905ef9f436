package feature.auth;

/**
 * Feature / Auth 层占位资源包名。
 */
public final class R {
    private R() { }
}
