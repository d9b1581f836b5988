package jp.bralevio.magicaltalk.common;

/**
 * One chat message; sequence_number stays null until the server has stored it.
 */
public class Message {
    public String user_id;
    public String text;
    /**
     * Epoch seconds.
     */
    public Integer created_at;
    public Integer sequence_number;

    public boolean is(String userId) {
        // A null user_id matches no one, not even a null userId.
        return user_id != null && user_id.equals(userId);
    }
}
