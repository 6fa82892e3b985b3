/*
 * Defines the Binder calls by which the task service pushes task changes, progress and completion
 * back to a client. Stub runs in the client and dispatches incoming codes to the abstract methods.
 * Proxy runs in the service and marshals each call. The codes do not follow the declaration order:
 * 1 is onTaskChanged, 2 is onProgress and 3 is onFinished, and Stub and Proxy must keep this
 * mapping. As in the service interface, nullable objects carry a leading 1/0 flag, and each
 * request starts with the descriptor token.
 */
package com.miberen.mapapp.lrt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

public interface ILongRunningTaskServiceCallback extends IInterface {
  /**
   * The message may be null and may carry styled text, which the marshaling keeps.
   */
  void onProgress(String taskId, long progress, long total, CharSequence msg) throws RemoteException;

  /**
   * The boolean travels as an int, 1 for true and 0 for false.
   */
  void onFinished(String taskId, String certificateData, boolean success) throws RemoteException;

  void onTaskChanged(LongRunningTask task) throws RemoteException;

  public abstract static class Stub extends Binder implements ILongRunningTaskServiceCallback {
    public Stub() {
      this.attachInterface((IInterface) this, "com.miberen.mapapp.lrt.ILongRunningTaskServiceCallback");
    }

    /**
     * A null binder gives null, a callback in the same process is returned as is, and any other
     * binder is wrapped in a Proxy.
     */
    public static ILongRunningTaskServiceCallback asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      } else {
        IInterface iin = obj.queryLocalInterface("com.miberen.mapapp.lrt.ILongRunningTaskServiceCallback");
        return iin != null && iin instanceof ILongRunningTaskServiceCallback ? (ILongRunningTaskServiceCallback) iin : new ILongRunningTaskServiceCallback.Stub.Proxy(obj);
      }
    }

    @Override
    public IBinder asBinder() {
      return (IBinder) this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case 1: {
          data.enforceInterface("com.miberen.mapapp.lrt.ILongRunningTaskServiceCallback");
          LongRunningTask task;
          // A presence flag of 0 stands for a null task; otherwise the task is rebuilt through
          // CREATOR.
          if (data.readInt() != 0) {
            task = LongRunningTask.CREATOR.createFromParcel(data);
          } else {
            task = null;
          }

          this.onTaskChanged(task);
          reply.writeNoException();
          return true;
        }
        case 2: {
          data.enforceInterface("com.miberen.mapapp.lrt.ILongRunningTaskServiceCallback");
          String _arg0 = data.readString();
          long _arg1 = data.readLong();
          long _arg2 = data.readLong();
          CharSequence _arg3;
          // A presence flag of 0 stands for a null message; otherwise
          // TextUtils.CHAR_SEQUENCE_CREATOR rebuilds the text together with any spans.
          if (data.readInt() != 0) {
            _arg3 = (CharSequence) TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(data);
          } else {
            _arg3 = null;
          }

          this.onProgress(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          return true;
        }
        case 3: {
          data.enforceInterface("com.miberen.mapapp.lrt.ILongRunningTaskServiceCallback");
          String taskId = data.readString();
          String _arg1 = data.readString();
          // Any nonzero value is read as success.
          int successFlag = data.readInt();
          this.onFinished(taskId, _arg1, successFlag != 0);
          reply.writeNoException();
          return true;
        }
        // IBinder.INTERFACE_TRANSACTION, answered with the descriptor string.
        case 1598968902: {
          reply.writeString("com.miberen.mapapp.lrt.ILongRunningTaskServiceCallback");
          return true;
        }
        default: {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }

    private static class Proxy implements ILongRunningTaskServiceCallback {
      private IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return this.remote;
      }

      @Override
      public void onProgress(String taskId, long progress, long total, CharSequence msg) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
          _data.writeInterfaceToken("com.miberen.mapapp.lrt.ILongRunningTaskServiceCallback");
          _data.writeString(taskId);
          _data.writeLong(progress);
          _data.writeLong(total);
          // Writes the presence flag before the text so the Stub can tell null apart from an empty
          // message.
          if (msg != null) {
            _data.writeInt(1);
            TextUtils.writeToParcel(msg, _data, 0);
          } else {
            _data.writeInt(0);
          }

          // Code 2 must match the onProgress case in onTransact, which reads the id, two longs,
          // the flag and the text in this order.
          this.remote.transact(2, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }

      }

      @Override
      public void onFinished(String taskId, String certificateData, boolean success) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
          _data.writeInterfaceToken("com.miberen.mapapp.lrt.ILongRunningTaskServiceCallback");
          _data.writeString(taskId);
          _data.writeString(certificateData);
          // Encoded as 1 or 0 and decoded by the Stub as nonzero.
          _data.writeInt(success ? 1 : 0);
          this.remote.transact(3, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }

      }

      @Override
      public void onTaskChanged(LongRunningTask task) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
          _data.writeInterfaceToken("com.miberen.mapapp.lrt.ILongRunningTaskServiceCallback");
          if (task != null) {
            _data.writeInt(1);
            task.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }

          // Code 1 matches the onTaskChanged case, which reads the presence flag and then the
          // task.
          this.remote.transact(1, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }

      }
    }
  }
}
