/*
 * Checks that AMS hands info, warn and error calls to the messenger service set on it, both with
 * and without an exception.
 */
package tf.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class AMSTest {

    @Test
    void forwardsToTheServiceOnceOneIsSet() {
        // Sent before the recorder is set, so it must not appear in the recorder's list.
        AMS.error("before", new Exception());
        RecordingMessenger messenger = new RecordingMessenger();
        AMS.setApplicationMessengerService(messenger);
        AMS.info("a", null);
        AMS.warn("b");
        AMS.warn("c", new Exception());
        AMS.error("d", new Exception());
        assertEquals(List.of("info: a", "warn: b", "warn: c", "error: d"), messenger.messages);
    }
}
