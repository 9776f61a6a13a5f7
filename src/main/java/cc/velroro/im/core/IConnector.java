/*
 * Defines a Binder interface for managing connections keyed by an id, plus its Stub and Proxy. On
 * the serving side, Stub.onTransact unpacks the arguments for each transaction code in a fixed
 * order, calls the matching abstract method and writes the reply. On the calling side, Proxy packs
 * the same arguments in the same order, makes a blocking transact and reads the reply back. Both
 * sides must agree on every code and on the write and read order of every field, or the parcels
 * are misread. asInterface hands back the Stub itself within one process, which skips marshalling
 * entirely.
 */
package cc.velroro.im.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IConnector extends IInterface {

	public abstract static class Stub extends Binder implements IConnector{
		
		/**
		 * Proxy writes this as the interface token and the Stub checks it with enforceInterface,
		 * which throws SecurityException on a mismatch.
		 */
		private static final String DESCRIPTOR="cc.velroro.im.core.IConnector";
		
		/**
		 * Codes are positional offsets from FIRST_CALL_TRANSACTION, so reordering or inserting one
		 * shifts the numbers both peers rely on.
		 */
		static final int TRANSACTION_hasConnection=IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_connect=IBinder.FIRST_CALL_TRANSACTION+1;
		static final int TRANSACTION_disconnect=IBinder.FIRST_CALL_TRANSACTION+2;
		static final int TRANSACTION_isReady=IBinder.FIRST_CALL_TRANSACTION+3;
		static final int TRANSACTION_isConnected=IBinder.FIRST_CALL_TRANSACTION+4;
		static final int TRANSACTION_addListener=IBinder.FIRST_CALL_TRANSACTION+5;
		static final int TRANSACTION_removeListener=IBinder.FIRST_CALL_TRANSACTION+6;
		
		public Stub() {
			// Registers this object under the descriptor so queryLocalInterface can find it when
			// caller and service share a process.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * A null binder gives null. A local Stub is returned as is, so its methods run as plain
		 * Java calls; any other binder is wrapped in a new Proxy.
		 */
		public static IConnector asInterface(IBinder o) {
			if(o==null)
				return null;
			IInterface iin=o.queryLocalInterface(DESCRIPTOR);
			if(iin!=null&&(iin instanceof IConnector)) {
				return (IConnector)iin;
			}else {
				return new IConnector.Stub.Proxy(o);
			}
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)throws RemoteException {
			switch(code){
			// Answers the framework's descriptor query with the interface name.
			case INTERFACE_TRANSACTION:{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_hasConnection:{
				data.enforceInterface(DESCRIPTOR);
				String _id=data.readString();
				boolean _result=this.hasConnection(_id);
				reply.writeNoException();
				// Booleans travel as int 1 or 0, and the Proxy reads any non-zero value as true.
				reply.writeInt(_result?1:0);
				return true;
			}
			case TRANSACTION_connect:{
				data.enforceInterface(DESCRIPTOR);
				// Reads in exactly Proxy.connect's write order: id, name, password, host, service,
				// port, then a presence flag and the optional user parameters.
				String _id=data.readString();
				String _name=data.readString();
				String _pwd=data.readString();
				String _host=data.readString();
				String _service=data.readString();
				int _p=data.readInt();
				IUserParameter _param=null;
				// The int flag says whether a parcelable follows; 0 means the caller passed null.
				if(0!=data.readInt()) {
					_param=IUserParameter.CREATOR.createFromParcel(data);
				}
				// A fresh holder is built for each call so the implementation can fill it, then it
				// is sent back for the caller to copy.
				IExceptionHolder _holder=new IExceptionHolder();
				boolean _result=this.connect(_id, _name, _pwd, _host, _service, _p, _param, _holder);
				reply.writeNoException();
				// Reply layout is the result int, then a presence flag, then the holder's fields,
				// matching the reads in Proxy.connect.
				reply.writeInt(_result?1:0);
				if(null!=_holder) {
					reply.writeInt(1);
					_holder.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				}else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_disconnect:{
				data.enforceInterface(DESCRIPTOR);
				String _id=data.readString();
				this.disconnect(_id);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isReady:{
				data.enforceInterface(DESCRIPTOR);
				String _id=data.readString();
				boolean _result=this.isReady(_id);
				reply.writeNoException();
				reply.writeInt(_result?1:0);
				return true;
			}
			case TRANSACTION_isConnected:{
				data.enforceInterface(DESCRIPTOR);
				String _id=data.readString();
				boolean _result=this.isConnected(_id);
				reply.writeNoException();
				reply.writeInt(_result?1:0);
				return true;
			}
			case TRANSACTION_addListener:{
				data.enforceInterface(DESCRIPTOR);
				String _id=data.readString();
				// The callback arrives as a raw binder and is wrapped again here, so the
				// implementation can call back across processes.
				ConnectorStatusCallback _callback=ConnectorStatusCallback.Stub.asInterface(data.readStrongBinder());
				this.addListener(_id, _callback);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_removeListener:{
				data.enforceInterface(DESCRIPTOR);
				String _id=data.readString();
				ConnectorStatusCallback _callback=ConnectorStatusCallback.Stub.asInterface(data.readStrongBinder());
				this.removeListener(_id, _callback);
				reply.writeNoException();
				return true;
			}
			}
			// Unrecognised codes go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	
		private static class Proxy implements IConnector{

			private IBinder remote;
			
			Proxy(IBinder remote) {
				this.remote=remote;
			}
			
			@Override
			public IBinder asBinder() {
				return remote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
			
			@Override
			public boolean hasConnection(String id)throws RemoteException {
				Parcel _data=Parcel.obtain();
				Parcel _reply=Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(id);
					// Flags 0 make a two-way call: this thread blocks until onTransact on the
					// other side returns.
					remote.transact(TRANSACTION_hasConnection, _data, _reply, 0);
					// Rethrows any exception the serving side recorded in the reply, before the
					// result is read.
					_reply.readException();
					_result=0!=_reply.readInt();
				}finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean connect(String id, String name, String password,
					String host, String service, int port, IUserParameter param, IExceptionHolder _holder)throws RemoteException {
				Parcel _data=Parcel.obtain();
				Parcel _reply=Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(id);
					_data.writeString(name);
					_data.writeString(password);
					_data.writeString(host);
					_data.writeString(service);
					_data.writeInt(port);
					// Must match the flag check in onTransact; the flag is written even for null
					// so the reader stays aligned.
					if(null!=param) {
						_data.writeInt(1);
						param.writeToParcel(_data, 0);
					}else {
						_data.writeInt(0);
					}
					remote.transact(TRANSACTION_connect, _data, _reply, 0);
					_reply.readException();
					_result=0!=_reply.readInt();
					// Copies the reply into the caller's own holder in place, so a non-null holder
					// must be passed whenever the reply carries one.
					if(0!=_reply.readInt()) {
						_holder.readFromParcel(_reply);
					}
				}finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void disconnect(String id)throws RemoteException {
				Parcel _data=Parcel.obtain();
				Parcel _reply=Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(id);
					remote.transact(TRANSACTION_disconnect, _data, _reply, 0);
					_reply.readException();
				}finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isReady(String id)throws RemoteException {
				Parcel _data=Parcel.obtain();
				Parcel _reply=Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(id);
					remote.transact(TRANSACTION_isReady, _data, _reply, 0);
					_reply.readException();
					_result=0!=_reply.readInt();
				}finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean isConnected(String id)throws RemoteException {
				Parcel _data=Parcel.obtain();
				Parcel _reply=Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(id);
					remote.transact(TRANSACTION_isConnected, _data, _reply, 0);
					_reply.readException();
					_result=0!=_reply.readInt();
				}finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void addListener(String id, ConnectorStatusCallback callback)throws RemoteException {
				Parcel _data=Parcel.obtain();
				Parcel _reply=Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(id);
					// A null callback is sent as a null binder.
					_data.writeStrongBinder(null!=callback?callback.asBinder():null);
					remote.transact(TRANSACTION_addListener, _data, _reply, 0);
					_reply.readException();
				}finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void removeListener(String id, ConnectorStatusCallback callback)throws RemoteException {
				Parcel _data=Parcel.obtain();
				Parcel _reply=Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(id);
					_data.writeStrongBinder(null!=callback?callback.asBinder():null);
					remote.transact(TRANSACTION_removeListener, _data, _reply, 0);
					_reply.readException();
				}finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
		}
		
	}
	
	/**
	 * Every call takes the connection id first; through a Proxy each may throw RemoteException if
	 * the remote side fails.
	 */
	boolean hasConnection(String id)throws RemoteException;
	
	/**
	 * Returns a success flag and fills holder with whatever the implementation recorded during the
	 * attempt.
	 */
	boolean connect(String id,String name,String password,String host,String service,int port,IUserParameter param,IExceptionHolder holder)throws RemoteException;
	
	void disconnect(String id)throws RemoteException;
	
	boolean isReady(String id)throws RemoteException;
	
	boolean isConnected(String id)throws RemoteException;
	
	void addListener(String id,ConnectorStatusCallback callback)throws RemoteException;
	
	void removeListener(String id,ConnectorStatusCallback callback)throws RemoteException;
	
}
