/*
 * logError throws and at once catches an exception carrying the message, so the printed stack
 * trace shows where logError was called.
 */
package app.im;

public class ImHelper {
    public static final String connectorClassName = "cc.velroro.im.core.IConnector";

    public static final String messageAction = "cc.velroro.im.action.MESSAGE";

    public static void logError(String message) {
        try {
            throw new Exception(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
