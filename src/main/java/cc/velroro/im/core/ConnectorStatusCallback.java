/*
 * Defines the binder callback contract through which a connector reports connection, error,
 * message and authentication-status events to a client, possibly one in another process. A client
 * extends Stub and hands it over as a binder, and the sender calls asInterface on the binder it
 * receives. In the same process that returns the object itself; otherwise it returns a Proxy. Each
 * Proxy method writes the interface token and its arguments into a Parcel and makes a blocking
 * transact call with a numeric code. Stub.onTransact reads the same fields in the same order and
 * dispatches to the implementation, so both sides must agree on codes and field order.
 */
package cc.velroro.im.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cc.velroro.im.xmpp.IXMPPMessage;

import java.util.List;

public interface ConnectorStatusCallback extends IInterface {
   void onConnected() throws RemoteException;

   void onError(IExceptionHolder exception) throws RemoteException;

   void onMessage(IXMPPMessage message) throws RemoteException;

   void onMessages(List<IXMPPMessage> messages) throws RemoteException;

   void onStatusChanged(boolean authenticated, IExceptionHolder exception) throws RemoteException;

   public abstract static class Stub extends Binder implements ConnectorStatusCallback {
      /**
       * Every Proxy call writes this token and enforceInterface checks it, so it must be identical
       * on both sides for a call to be accepted.
       */
      private static final String DESCRIPTOR = "cc.velroro.im.core.IConnectorStatusCallback";
      /**
       * Codes 1 to 5 select the method in onTransact; changing or reusing one breaks any peer
       * built with the old values.
       */
      static final int TRANSACTION_onConnected = 1;
      static final int TRANSACTION_onError = 2;
      static final int TRANSACTION_onMessage = 3;
      static final int TRANSACTION_onMessages = 4;
      static final int TRANSACTION_onStatusChanged = 5;

      public Stub() {
         // Registers this object under the descriptor, so queryLocalInterface in the same process
         // returns it directly instead of a Proxy.
         this.attachInterface(this, "cc.velroro.im.core.IConnectorStatusCallback");
      }

      public static ConnectorStatusCallback asInterface(IBinder obj) {
         if (obj == null) {
            return null;
         } else {
            // A non-null result means the binder lives in this process, so calls skip marshalling;
            // otherwise a Proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface("cc.velroro.im.core.IConnectorStatusCallback");
            return iin != null && iin instanceof ConnectorStatusCallback ? (ConnectorStatusCallback)iin : new ConnectorStatusCallback.Stub.Proxy(obj);
         }
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      @Override
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         boolean result = true;
         IExceptionHolder _arg0;
         switch(code) {
         case TRANSACTION_onConnected:
            // Rejects the call if the caller wrote a different interface token.
            data.enforceInterface("cc.velroro.im.core.IConnectorStatusCallback");
            this.onConnected();
            reply.writeNoException();
            break;
         case TRANSACTION_onError:
            data.enforceInterface("cc.velroro.im.core.IConnectorStatusCallback");
            _arg0 = null;
            // A nullable parcelable travels as an int flag followed by the object. 0 means null
            // and anything else means a payload follows, matching the Proxy's writeInt(1) and
            // writeInt(0).
            if(data.readInt() != 0) {
               _arg0 = IExceptionHolder.CREATOR.createFromParcel(data);
            }

            this.onError(_arg0);
            reply.writeNoException();
            break;
         case TRANSACTION_onMessage:
            data.enforceInterface("cc.velroro.im.core.IConnectorStatusCallback");
            IXMPPMessage _arg01 = null;
            if(data.readInt() != 0) {
               _arg01 = IXMPPMessage.CREATOR.createFromParcel(data);
            }

            this.onMessage(_arg01);
            reply.writeNoException();
            break;
         case TRANSACTION_onMessages:
            data.enforceInterface("cc.velroro.im.core.IConnectorStatusCallback");
            // Reads the size-prefixed list written by writeTypedList; a null list sent by the
            // Proxy arrives here as null.
            List<IXMPPMessage> _arg02 = data.createTypedArrayList(IXMPPMessage.CREATOR);
            this.onMessages(_arg02);
            reply.writeNoException();
            break;
         case TRANSACTION_onStatusChanged:
            data.enforceInterface("cc.velroro.im.core.IConnectorStatusCallback");
            // The order matters: the boolean int comes first, then the null flag and the holder,
            // exactly as Proxy.onStatusChanged writes them. For example, authenticated true with
            // no exception arrives as ints 1 then 0.
            boolean _arg0_ = data.readInt() != 0;
            if(data.readInt() != 0) {
               _arg0 = IExceptionHolder.CREATOR.createFromParcel(data);
            } else {
               _arg0 = null;
            }

            this.onStatusChanged(_arg0_, _arg0);
            reply.writeNoException();
            break;
         // Answers the framework's descriptor query, which carries no interface token to check.
         case INTERFACE_TRANSACTION:
            reply.writeString("cc.velroro.im.core.IConnectorStatusCallback");
            break;
         default:
            // Codes not handled here go to Binder, which returns false for codes it does not know.
            result = super.onTransact(code, data, reply, flags);
         }

         return result;
      }

      /**
       * Marshals each callback into a Parcel and sends it over the held binder; it keeps no other
       * state.
       */
      private static class Proxy implements ConnectorStatusCallback {
         private IBinder remote;

         Proxy(IBinder remote) {
            this.remote = remote;
         }

         @Override
         public IBinder asBinder() {
            return this.remote;
         }

         public String getInterfaceDescriptor() {
            return "cc.velroro.im.core.IConnectorStatusCallback";
         }

         @Override
         public void onConnected() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("cc.velroro.im.core.IConnectorStatusCallback");
               // Flag 0 makes the call synchronous, so the sender blocks until the remote
               // onTransact returns.
               this.remote.transact(TRANSACTION_onConnected, _data, _reply, 0);
               // Rethrows an exception the remote side wrote into the reply in place of
               // writeNoException.
               _reply.readException();
            } finally {
               // The Parcels come from a shared pool and are returned here even when transact or
               // readException throws.
               _reply.recycle();
               _data.recycle();
            }

         }

         @Override
         public void onError(IExceptionHolder exception) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("cc.velroro.im.core.IConnectorStatusCallback");
               if(exception != null) {
                  _data.writeInt(1);
                  exception.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               this.remote.transact(TRANSACTION_onError, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         @Override
         public void onMessage(IXMPPMessage message) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("cc.velroro.im.core.IConnectorStatusCallback");
               if(message != null) {
                  _data.writeInt(1);
                  message.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               this.remote.transact(TRANSACTION_onMessage, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         @Override
         public void onMessages(List<IXMPPMessage> messages) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("cc.velroro.im.core.IConnectorStatusCallback");
               // writeTypedList records the size and then each element; a null list is written as
               // size -1.
               _data.writeTypedList(messages);
               this.remote.transact(TRANSACTION_onMessages, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         @Override
         public void onStatusChanged(boolean authenticated, IExceptionHolder exception) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("cc.velroro.im.core.IConnectorStatusCallback");
               // Writes the boolean as 1 or 0 before the exception flag, the order in which
               // onTransact reads them.
               _data.writeInt(authenticated ? 1 : 0);
               if(exception != null) {
                  _data.writeInt(1);
                  exception.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               this.remote.transact(TRANSACTION_onStatusChanged, _data, _reply, 0);
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }
      }
   }
}
