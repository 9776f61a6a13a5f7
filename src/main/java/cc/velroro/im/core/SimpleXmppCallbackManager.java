/*
 * Fans connector events out to every client callback held in one RemoteCallbackList, and ignores
 * the package name both when registering and when delivering. Each notify method runs a full
 * broadcast under the object's lock and reports whether any callback was registered. When no
 * callback is registered for an incoming message, it sends a broadcast intent instead, so the
 * message still reaches a receiver in this app's package.
 */
package cc.velroro.im.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import cc.velroro.im.xmpp.IXMPPMessage;

import java.util.ArrayList;

class SimpleXmppCallbackManager extends CallbackManager {
   private static final String TAG = "SimpleXmppCallbackManager";
   private final Context context;
   /**
    * Callbacks are held by their binder, and entries whose process has died are dropped, so dead
    * clients need no explicit unregister.
    */
   private final RemoteCallbackList<ConnectorStatusCallback> callbacks = new RemoteCallbackList<>();

   SimpleXmppCallbackManager(Context context) {
      this.context = context;
   }

   @Override
   void register(String packageName, ConnectorStatusCallback callback) {
      if(callback != null) {
         this.callbacks.register(callback);
      }

   }

   @Override
   void unregister(String packageName, ConnectorStatusCallback callback) {
      if(callback != null) {
         this.callbacks.unregister(callback);
      }

   }

   @Override
   void killAll() {
      // kill unregisters everything and disables the list, after which register calls fail.
      this.callbacks.kill();
   }

   @Override
   boolean notifyConnected(String packageName) {
      // A list cannot run nested broadcasts, so the lock keeps concurrent notify calls from
      // overlapping; every beginBroadcast must be matched by finishBroadcast.
      synchronized(this) {
         int n = this.callbacks.beginBroadcast();

         for(int i = 0; i < n; i++) {
            try {
               // A RemoteException from one client is logged, and the loop goes on to the rest.
               this.callbacks.getBroadcastItem(i).onConnected();
            } catch (RemoteException e) {
               e.printStackTrace();
            }
         }

         this.callbacks.finishBroadcast();
         // True means at least one callback was registered, even if every call to it failed.
         return n > 0;
      }
   }

   @Override
   boolean notifyError(String packageName, IExceptionHolder exception) {
      synchronized(this) {
         int n = this.callbacks.beginBroadcast();

         for(int i = 0; i < n; i++) {
            try {
               this.callbacks.getBroadcastItem(i).onError(exception);
            } catch (RemoteException e) {
               e.printStackTrace();
            }
         }

         this.callbacks.finishBroadcast();
         return n > 0;
      }
   }

   @Override
   boolean notifyAuthenticated(String packageName, boolean result, IExceptionHolder exception) {
      synchronized(this) {
         int n = this.callbacks.beginBroadcast();

         for(int i = 0; i < n; i++) {
            try {
               this.callbacks.getBroadcastItem(i).onStatusChanged(result, exception);
            } catch (RemoteException e) {
               e.printStackTrace();
            }
         }

         this.callbacks.finishBroadcast();
         return n > 0;
      }
   }

   @Override
   boolean notifyMessageReceived(String packageName, IXMPPMessage message) {
      boolean appended = false;
      synchronized(this) {
         int n = this.callbacks.beginBroadcast();

         for(int i = 0; i < n; i++) {
            try {
               this.callbacks.getBroadcastItem(i).onMessage(message);
            } catch (RemoteException e) {
               e.printStackTrace();
            }
         }

         this.callbacks.finishBroadcast();
         if(n > 0) {
            appended = true;
         }
      }

      // No registered callback: fall back to a broadcast intent
      if(!appended) {
         // For example, packageName "a.b" gives action "a.b.action.IMMESSAGE". setPackage still
         // limits delivery to this app's own package, whatever packageName is.
         String action = packageName + ".action.IMMESSAGE";
         Intent intent = new Intent(action);
         Bundle bundle = new Bundle();
         // A single message goes under XMPP_DATA, while the list variant uses XMPP_DATA_ARRAY, so
         // receivers must check both keys.
         bundle.putParcelable("XMPP_DATA", message);
         intent.putExtras(bundle);
         intent.setPackage(this.context.getPackageName());
         this.context.sendBroadcast(intent);
      }

      // False tells the caller that the message went out as an intent rather than to a callback.
      return appended;
   }

   @Override
   boolean notifyMessagesReceived(String packageName, ArrayList<IXMPPMessage> messages) {
      boolean appended = false;
      synchronized(this) {
         int n = this.callbacks.beginBroadcast();

         for(int i = 0; i < n; i++) {
            try {
               this.callbacks.getBroadcastItem(i).onMessages(messages);
            } catch (RemoteException e) {
               e.printStackTrace();
            }
         }

         this.callbacks.finishBroadcast();
         if(n > 0) {
            appended = true;
         }
      }

      // No registered callback: fall back to a broadcast intent
      if(!appended) {
         String action = packageName + ".action.IMMESSAGE";
         Intent intent = new Intent(action);
         Bundle bundle = new Bundle();
         bundle.putParcelableArrayList("XMPP_DATA_ARRAY", messages);
         intent.putExtras(bundle);
         intent.setPackage(this.context.getPackageName());
         this.context.sendBroadcast(intent);
      }

      return appended;
   }
}
