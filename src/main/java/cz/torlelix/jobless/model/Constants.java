/*
 * Shared static strings: a base address, the account type UserAccount matches, and two state keys.
 */
package cz.torlelix.jobless.model;

public class Constants {
    public static String BASE_URL = "https://www.portal.example/system/mobile/";
    public static String ACCOUNT_TYPE = "cz.torlelix.jobless";
    public static String TOKEN_STORED_ON_SERVER = "token_stored_on_server";
    public static String REGISTRATION_DEVICE_COMPLETE = "registration_device_complete";
}
