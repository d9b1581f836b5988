package jp.bralevio.magicaltalk.common;

/**
 * A timeline post as the API gives it.
 */
public class Post {
    /**
     * Boxed Integer, so an id absent from the JSON stays null, not 0.
     */
    public Integer id;
    public String text;
    /**
     * Epoch seconds as a string.
     */
    public String created_at;
    public User user;
}
