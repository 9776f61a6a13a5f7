/*
 * String keys and action names shared by the IM code for intents and their parameters.
 */
package app.im;

public class ImConstants {

    public static final String connectParameter = "IM_CONNECT_PARAMETER";

    public static final String pingAction = "PING";

    public static final String logoutAction = "IM_LOGOUT";

    public static final String userParameter = "IM_USER_PARAMETER";

    public static final String exclusiveLoginAction = "exclusivelogin";

}
