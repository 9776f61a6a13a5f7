/*
 * Turns an exception into a localized message for the user.
 */
package app.data.session;

import android.content.Context;

import com.zebra.paoyou.R;
import app.util.ToastUtil;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ErrorMessages {
    public static String getErrorMessage(Context context, Exception exception) {
        // Returns an empty string for a null context, the system-error text for a null exception
        // and the network-error text when the network type is 0. EOF, connect, socket, timeout and
        // unknown-host exceptions give the no-service text; anything else gives system error.
        return context == null?"":(exception == null?context.getString(R.string.common_loading_system_error): ToastUtil.getNetworkType(context) == 0? context.getString(R.string.common_loading_net_error):(exception instanceof EOFException | exception instanceof ConnectException | exception instanceof SocketException | exception instanceof SocketTimeoutException | exception instanceof UnknownHostException? context.getString(R.string.common_loading_no_service): context.getString(R.string.common_loading_system_error)));
    }
}
