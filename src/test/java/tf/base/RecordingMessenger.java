/*
 * Test messenger that appends each message, in the order received, to messages as "kind: text".
 * The overloads with an exception drop it and record the same line as without one, so tests
 * compare only kinds and texts.
 */
package tf.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every message it is handed as "kind: text".
 */
class RecordingMessenger implements ApplicationMessengerService {

    /**
     * Package-private so tests in tf.base read the recorded lines directly.
     */
    final List<String> messages = new ArrayList<>();

    @Override
    public void info(String msg) {
        messages.add("info: " + msg);
    }

    @Override
    public void info(String msg, Throwable e) {
        info(msg);
    }

    @Override
    public void warn(String msg) {
        messages.add("warn: " + msg);
    }

    @Override
    public void warn(String msg, Throwable e) {
        warn(msg);
    }

    @Override
    public void error(String msg) {
        messages.add("error: " + msg);
    }

    @Override
    public void error(String msg, Throwable e) {
        error(msg);
    }
}
