package core.ui;

/**
 * UI 层占位资源包名。
 */
public final class R {
    private R() { }
}
