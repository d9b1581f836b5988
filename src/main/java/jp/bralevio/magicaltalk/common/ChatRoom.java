package jp.bralevio.magicaltalk.common;

/**
 * A chat room as the API gives it; chatUser is only set locally for a room being created.
 */
public class ChatRoom {
    /**
     * Boxed types, so a field missing from the JSON stays null rather than 0.
     */
    public Integer id;
    public User[] members;
    public Message last_message;
    /**
     * Epoch seconds.
     */
    public Integer update_at;
    public User chatUser;
}
