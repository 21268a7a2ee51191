package jp.co.obrifen.bocar;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
