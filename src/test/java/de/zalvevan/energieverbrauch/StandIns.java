package de.zalvevan.energieverbrauch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.Socket;
import java.util.function.BooleanSupplier;

// starts the stand-ins of stubs/ as their own processes, as the README does, and waits on the main looper
class StandIns {
    static Process start(String host, int port, String... command) throws Exception {
        String[] java = new String[command.length + 1];
        java[0] = System.getProperty("java.home") + "/bin/java";
        System.arraycopy(command, 0, java, 1, command.length);
        Process process = new ProcessBuilder(java).inheritIO().start();
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket(host, port)) {
                return process;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stand-in did not start: " + String.join(" ", command));
    }

    // runs what worker threads posted to the main looper until the condition holds
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
