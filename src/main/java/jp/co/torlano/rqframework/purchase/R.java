package jp.co.torlano.rqframework.purchase;

public final class R {
    private R() {
    }
}
