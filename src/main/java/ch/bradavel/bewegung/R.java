package ch.bradavel.bewegung;

public final class R {
    private R() {}
}
