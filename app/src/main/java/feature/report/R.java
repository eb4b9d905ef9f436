package feature.report;

/**
 * Feature / Report 层占位资源包名。
 */
public final class R {
    private R() { }
}
