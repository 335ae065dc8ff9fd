package com.zendafen.androidcast.studio;

/** Entry point that delegates to SessionStudioApp. */
public final class Launcher {
    /**
     * Passes the command-line arguments through unchanged.
     */
    public static void main(String[] args) {
        SessionStudioApp.main(args);
    }
}
