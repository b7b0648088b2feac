package dev.duma.capacitor.bluetoothprinter;

public final class R {
    private R() {}
}
