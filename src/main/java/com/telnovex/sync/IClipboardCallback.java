/*
 * Defines a three-method Binder callback for clipboard text, clipboard files and diagnostic
 * messages. Stub receives calls: it checks the interface token, reads the arguments in the same
 * order the Proxy writes them, and dispatches on the transaction code. Proxy sends each call as a
 * one-way transaction. _Parcel writes a nullable Parcelable as a presence int followed by the
 * object. Default does nothing on every call.
 */
package com.telnovex.sync;

import android.content.ClipData;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IClipboardCallback extends IInterface {
  public static abstract class Stub extends Binder implements IClipboardCallback {
    /**
     * These codes must match the numbers the Proxy passes to transact, or calls reach the wrong
     * method.
     */
    static final int TRANSACTION_onClipboardFilesChanged = 3;
    
    static final int TRANSACTION_onClipboardTextChanged = 1;
    
    static final int TRANSACTION_onDiagnostic = 2;
    
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }
    
    /**
     * Inside the same process, the local Stub is returned directly; otherwise calls are marshalled
     * through a Proxy.
     */
    public static IClipboardCallback asInterface(IBinder binder) {
      if (binder == null)
        return null; 
      IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
      if (iInterface != null && iInterface instanceof IClipboardCallback)
        return (IClipboardCallback)iInterface; 
      return new Proxy(binder);
    }
    
    public IBinder asBinder() {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // The token is checked only for application codes 1..0xFFFFFF; system codes such as the
      // interface query carry no token.
      if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION)
        data.enforceInterface(DESCRIPTOR); 
      if (code == IBinder.INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      } 
      if (code != TRANSACTION_onClipboardTextChanged) {
        if (code != TRANSACTION_onDiagnostic) {
          if (code != TRANSACTION_onClipboardFilesChanged)
            return super.onTransact(code, data, reply, flags); 
          // Reads must follow the write order: the presence-flagged ClipData first, then the long
          // timestamp.
          onClipboardFilesChanged(_Parcel.readTypedObject(data, ClipData.CREATOR), data.readLong());
        } else {
          onDiagnostic(data.readString(), data.readString());
        }
      } else {
        onClipboardTextChanged(data.readString(), data.readLong());
      }
      return true;
    }
    
    private static class Proxy implements IClipboardCallback {
      private IBinder mRemote;
      
      Proxy(IBinder remote) {
        this.mRemote = remote;
      }
      
      public IBinder asBinder() {
        return this.mRemote;
      }
      
      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }
      
      // All calls are one-way: no reply parcel is read.
      public void onClipboardFilesChanged(ClipData clipData, long timestamp) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        try {
          // This token is what enforceInterface checks on the receiving side.
          parcel.writeInterfaceToken(DESCRIPTOR);
          _Parcel.writeTypedObject(parcel, clipData, 0);
          parcel.writeLong(timestamp);
          // FLAG_ONEWAY makes the call one-way, so the caller does not wait and no reply parcel is
          // passed.
          this.mRemote.transact(Stub.TRANSACTION_onClipboardFilesChanged, parcel, null, IBinder.FLAG_ONEWAY);
        } finally {
          parcel.recycle();
        } 
      }
      
      public void onClipboardTextChanged(String text, long timestamp) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        try {
          parcel.writeInterfaceToken(DESCRIPTOR);
          parcel.writeString(text);
          parcel.writeLong(timestamp);
          this.mRemote.transact(Stub.TRANSACTION_onClipboardTextChanged, parcel, null, IBinder.FLAG_ONEWAY);
        } finally {
          parcel.recycle();
        } 
      }
      
      public void onDiagnostic(String tag, String message) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        try {
          parcel.writeInterfaceToken(DESCRIPTOR);
          parcel.writeString(tag);
          parcel.writeString(message);
          this.mRemote.transact(Stub.TRANSACTION_onDiagnostic, parcel, null, IBinder.FLAG_ONEWAY);
        } finally {
          parcel.recycle();
        } 
      }
    }
  }
  
  /**
   * A leading int of 1 marks a present object and 0 marks null, so a null ClipData arrives as
   * null.
   */
  public static class _Parcel {
    private static <T extends Parcelable> void writeTypedObject(Parcel parcel, T value, int flags) {
      if (value != null) {
        parcel.writeInt(1);
        value.writeToParcel(parcel, flags);
      } else {
        parcel.writeInt(0);
      } 
    }
    
    private static <T> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
      if (parcel.readInt() != 0)
        return creator.createFromParcel(parcel); 
      return null;
    }
  }
  
  void onClipboardFilesChanged(ClipData clipData, long timestamp) throws RemoteException;
  
  void onClipboardTextChanged(String text, long timestamp) throws RemoteException;
  
  void onDiagnostic(String tag, String message) throws RemoteException;
  
  public static final String DESCRIPTOR = "com.telnovex.sync.IClipboardCallback";
  
  /**
   * Every callback here is a no-op, and asBinder returns null because no Binder backs this object.
   */
  class Default implements IClipboardCallback {
    public IBinder asBinder() {
      return null;
    }
    
    public void onClipboardFilesChanged(ClipData clipData, long timestamp) throws RemoteException {}
    
    public void onClipboardTextChanged(String text, long timestamp) throws RemoteException {}
    
    public void onDiagnostic(String tag, String message) throws RemoteException {}
  }
}
