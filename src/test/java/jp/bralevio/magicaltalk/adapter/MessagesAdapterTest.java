/*
 * Checks MessagesAdapter.sort on three messages, two of which share sequence number 2. After
 * sorting, one message is left per number, ordered by created_at, and the one kept is "second
 * again", the later one added.
 */
package jp.bralevio.magicaltalk.adapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.bralevio.magicaltalk.common.Message;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MessagesAdapterTest {

    /**
     * Builds a bare message with only its text, time and sequence number set.
     */
    private static Message message(String text, int createdAt, int sequenceNumber) {
        Message message = new Message();
        message.text = text;
        message.created_at = createdAt;
        message.sequence_number = sequenceNumber;
        return message;
    }

    @Test
    public void sortDropsARepeatedSequenceNumberAndOrdersByTime() {
        MessagesAdapter adapter = new MessagesAdapter(RuntimeEnvironment.getApplication());
        adapter.add(message("second", 200, 2));
        adapter.add(message("first", 100, 1));
        adapter.add(message("second again", 200, 2));
        adapter.sort();
        assertEquals(2, adapter.getCount());
        assertEquals("first", adapter.getItem(0).text);
        assertEquals("second again", adapter.getItem(1).text);
    }
}
