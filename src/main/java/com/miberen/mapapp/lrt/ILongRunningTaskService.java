/*
 * Defines the Binder calls by which a client starts, stops and queries tasks in the task service
 * and subscribes to its callbacks. Stub runs on the service side: onTransact reads each parcel and
 * calls the abstract methods. Proxy runs on the client side: it writes the arguments, calls
 * transact, then reads the reply in the same order. Each request begins with the interface token,
 * which Stub checks, and a nullable task travels behind a 1/0 presence flag. asInterface skips
 * marshaling when the service lives in the caller's process.
 */
package com.miberen.mapapp.lrt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface to the task service. Transaction codes are 1 startTask, 2 stopTask, 3
 * getCurrentTask, 4 isTaskRunning, 5 stopAll, 6 registerCallback and 7 unregisterCallback. Stub and
 * Proxy must use the same codes and the same descriptor string.
 */
public interface ILongRunningTaskService extends IInterface {
  /**
   * The task may be null; the int result is whatever the service implementation returns.
   */
  int startTask(LongRunningTask task) throws RemoteException;

  boolean isTaskRunning(String id) throws RemoteException;

  boolean stopAll() throws RemoteException;

  boolean stopTask(String id) throws RemoteException;

  LongRunningTask getCurrentTask() throws RemoteException;

  void registerCallback(ILongRunningTaskServiceCallback callback) throws RemoteException;

  void unregisterCallback(ILongRunningTaskServiceCallback callback) throws RemoteException;

  public abstract static class Stub extends Binder implements ILongRunningTaskService {
    /**
     * Registering the descriptor lets queryLocalInterface with the same string return this object
     * inside the same process.
     */
    public Stub() {
      this.attachInterface((IInterface) this, "com.miberen.mapapp.lrt.ILongRunningTaskService");
    }

    /**
     * A null binder gives null; a local stub is returned directly, and any other binder is wrapped
     * in a Proxy.
     */
    public static ILongRunningTaskService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      } else {
        IInterface iin = obj.queryLocalInterface("com.miberen.mapapp.lrt.ILongRunningTaskService");
        return iin != null && iin instanceof ILongRunningTaskService ? (ILongRunningTaskService) iin : new ILongRunningTaskService.Stub.Proxy(obj);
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
          // Checks the token written by writeInterfaceToken and throws SecurityException on a
          // mismatch, so the parcel is read only for the expected interface.
          data.enforceInterface("com.miberen.mapapp.lrt.ILongRunningTaskService");
          LongRunningTask task;
          // A presence flag of 0 means the client sent a null task; otherwise the task follows and
          // is rebuilt through CREATOR.
          if (data.readInt() != 0) {
            task = LongRunningTask.CREATOR.createFromParcel(data);
          } else {
            task = null;
          }

          int result = this.startTask(task);
          // Written before the result so the Proxy's readException finds no error marker and then
          // reads the int at the position it expects.
          reply.writeNoException();
          reply.writeInt(result);
          return true;
        }
        case 2: {
          data.enforceInterface("com.miberen.mapapp.lrt.ILongRunningTaskService");
          boolean result = this.stopTask(data.readString());
          reply.writeNoException();
          // Booleans travel as 1 or 0; the Proxy treats any nonzero value as true.
          reply.writeInt(result ? 1 : 0);
          return true;
        }
        case 3: {
          data.enforceInterface("com.miberen.mapapp.lrt.ILongRunningTaskService");
          LongRunningTask result = this.getCurrentTask();
          reply.writeNoException();
          if (result != null) {
            reply.writeInt(1);
            // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the task as a return
            // value; the presence int written first tells the Proxy a task follows.
            result.writeToParcel(reply, 1);
          } else {
            reply.writeInt(0);
          }

          return true;
        }
        case 4: {
          data.enforceInterface("com.miberen.mapapp.lrt.ILongRunningTaskService");
          boolean result = this.isTaskRunning(data.readString());
          reply.writeNoException();
          reply.writeInt(result ? 1 : 0);
          return true;
        }
        case 5: {
          data.enforceInterface("com.miberen.mapapp.lrt.ILongRunningTaskService");
          boolean result = this.stopAll();
          reply.writeNoException();
          reply.writeInt(result ? 1 : 0);
          return true;
        }
        case 6: {
          data.enforceInterface("com.miberen.mapapp.lrt.ILongRunningTaskService");
          // A null binder becomes a null callback, which is passed on to registerCallback
          // unchanged.
          this.registerCallback(ILongRunningTaskServiceCallback.Stub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          return true;
        }
        case 7: {
          data.enforceInterface("com.miberen.mapapp.lrt.ILongRunningTaskService");
          this.unregisterCallback(ILongRunningTaskServiceCallback.Stub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          return true;
        }
        // IBinder.INTERFACE_TRANSACTION: the caller asks which interface this binder implements,
        // and the answer is the descriptor.
        case 1598968902: {
          reply.writeString("com.miberen.mapapp.lrt.ILongRunningTaskService");
          return true;
        }
        default: {
          // Unknown codes fall through to Binder's own handling.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }

    private static class Proxy implements ILongRunningTaskService {
      /**
       * Binder of the service, used for every transact and returned by asBinder.
       */
      private IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return this.remote;
      }

      @Override
      public int startTask(LongRunningTask task) throws RemoteException {
        // Both parcels come from the system pool, and the finally block recycles them even when
        // transact or readException throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        int result;
        try {
          _data.writeInterfaceToken("com.miberen.mapapp.lrt.ILongRunningTaskService");
          if (task != null) {
            _data.writeInt(1);
            task.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }

          // Flags 0 make a two-way call that blocks until the service has written the reply.
          this.remote.transact(1, _data, _reply, 0);
          // Rethrows on this side any exception the service wrote into the reply; otherwise the
          // result is read next.
          _reply.readException();
          result = _reply.readInt();
        } finally {
          _reply.recycle();
          _data.recycle();
        }

        return result;
      }

      @Override
      public boolean isTaskRunning(String id) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        boolean result;
        try {
          _data.writeInterfaceToken("com.miberen.mapapp.lrt.ILongRunningTaskService");
          // writeString also accepts null, which the Stub reads back as null.
          _data.writeString(id);
          this.remote.transact(4, _data, _reply, 0);
          _reply.readException();
          result = _reply.readInt() != 0;
        } finally {
          _reply.recycle();
          _data.recycle();
        }

        return result;
      }

      @Override
      public boolean stopAll() throws RemoteException {
        boolean result;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
          _data.writeInterfaceToken("com.miberen.mapapp.lrt.ILongRunningTaskService");
          this.remote.transact(5, _data, _reply, 0);
          _reply.readException();
          result = _reply.readInt() != 0;
        } finally {
          _reply.recycle();
          _data.recycle();
        }

        return result;
      }

      @Override
      public boolean stopTask(String id) throws RemoteException {
        boolean result;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
          _data.writeInterfaceToken("com.miberen.mapapp.lrt.ILongRunningTaskService");
          _data.writeString(id);
          this.remote.transact(2, _data, _reply, 0);
          _reply.readException();
          result = _reply.readInt() != 0;
        } finally {
          _reply.recycle();
          _data.recycle();
        }

        return result;
      }

      @Override
      public LongRunningTask getCurrentTask() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        LongRunningTask task;
        try {
          _data.writeInterfaceToken("com.miberen.mapapp.lrt.ILongRunningTaskService");
          this.remote.transact(3, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0) {
            // Reads in the order case 3 of onTransact writes: the presence int, then the task.
            task = (LongRunningTask) LongRunningTask.CREATOR.createFromParcel(_reply);
          } else {
            task = null;
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }

        return task;
      }

      @Override
      public void registerCallback(ILongRunningTaskServiceCallback callback) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
          _data.writeInterfaceToken("com.miberen.mapapp.lrt.ILongRunningTaskService");
          // A null callback is sent as a null binder.
          _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          this.remote.transact(6, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void unregisterCallback(ILongRunningTaskServiceCallback callback) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
          _data.writeInterfaceToken("com.miberen.mapapp.lrt.ILongRunningTaskService");
          _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          this.remote.transact(7, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
