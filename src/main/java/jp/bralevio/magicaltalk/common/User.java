package jp.bralevio.magicaltalk.common;

/**
 * A user as the API gives it; Gson fills the fields by their JSON names.
 */
public class User {
    public String id;
    public String nickname;
    public String place;
    public String biography;
    public String profile_icon;
    public String profile_icon_thumbnail;
    /**
     * Epoch seconds as a string.
     */
    public String last_loggedin_at;
    /**
     * 0 male, 1 female.
     */
    public Integer gender;
    /**
     * Null when the JSON lacks the field. Unboxing gender or age then throws a
     * NullPointerException.
     */
    public Integer age;
}
