/*
 * Defines a Binder interface for a memory card reader service, plus the Stub and Proxy pair that
 * carries its eleven calls between processes. A client gets an instance through Stub.asInterface,
 * which returns a Proxy when the service lives in another process. The Proxy writes each call's
 * arguments into a Parcel in a fixed order and sends it under a numbered transaction. It then
 * reads back an int result and, for open, read, pac and transmitRawCmd, an optional PosByteArray
 * response. On the service side, Stub.onTransact reads the same fields in the same order, calls
 * the abstract method a subclass implements, and writes the reply, so both sides must agree on
 * codes, descriptor and field order.
 */
package com.pos.sdk.cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.pos.sdk.utils.PosByteArray;

/**
 * Each method runs as a blocking Binder call and may throw RemoteException if the transaction
 * cannot be delivered; int results reach the caller exactly as the service returned them.
 */
public interface IPosMemoryCardReaderImpl
  extends IInterface
{
  public abstract int close(IBinder cb) throws RemoteException;
  
  public abstract int getSupportCardType() throws RemoteException;
  
  public abstract boolean isSupportCardType(int cardType) throws RemoteException;
  
  /**
   * rspBuf is output only: the service fills its own fresh PosByteArray, and the proxy copies that
   * into the caller's object only when it is non-null. cb travels as a binder reference, so the
   * service receives a handle to the caller's object rather than a copy.
   */
  public abstract int open(int cardType, PosByteArray rspBuf, IBinder cb)
    throws RemoteException;
  
  public abstract int pac(int cardType, int zone, int opFlag, int specFlag, PosByteArray rspBuf)
    throws RemoteException;
  
  /**
   * The six ints travel in the order cardType, zone, address, len, opFlag, specFlag, and response
   * bytes come back through rspBuf the same way as in open.
   */
  public abstract int read(int cardType, int zone, int address, int len, int opFlag, int specFlag, PosByteArray rspBuf)
    throws RemoteException;
  
  public abstract int status() throws RemoteException;
  
  public abstract int transmitRawCmd(byte[] reqBuf, PosByteArray rspBuf)
    throws RemoteException;
  
  /**
   * update, verify and write send reqBuf as input only; nothing but the int result comes back.
   */
  public abstract int update(int cardType, int zone, int opFlag, int specFlag, byte[] reqBuf)
    throws RemoteException;
  
  public abstract int verify(int cardType, int zone, int opFlag, int specFlag, byte[] reqBuf)
    throws RemoteException;
  
  public abstract int write(int cardType, int zone, int address, int opFlag, int specFlag, byte[] reqBuf)
    throws RemoteException;
  
  /**
   * A service subclasses Stub, implements the abstract methods and hands the Stub out as its
   * binder, so incoming transactions are routed to those methods through onTransact.
   */
  public static abstract class Stub
    extends Binder
    implements IPosMemoryCardReaderImpl
  {
    /**
     * This is the interface token written by every Proxy call and checked by every Stub case; the
     * same literal is repeated throughout the class, so a change must be made at every occurrence.
     */
    private static final String DESCRIPTOR = "IPosMemoryCardReaderImpl";
    /**
     * These transaction codes match the numeric cases in onTransact and the codes Proxy passes to
     * transact; renumbering one side without the other would route calls to the wrong method.
     */
    private static final int TRANSACTION_close = 4;
    private static final int TRANSACTION_getSupportCardType = 1;
    private static final int TRANSACTION_isSupportCardType = 2;
    private static final int TRANSACTION_open = 3;
    private static final int TRANSACTION_pac = 9;
    private static final int TRANSACTION_read = 5;
    private static final int TRANSACTION_status = 10;
    private static final int TRANSACTION_transmitRawCmd = 11;
    private static final int TRANSACTION_update = 8;
    private static final int TRANSACTION_verify = 7;
    private static final int TRANSACTION_write = 6;
    
    public Stub()
    {
      // Registering this object under the descriptor is what lets queryLocalInterface in
      // asInterface find it when the caller is in the same process.
      attachInterface(this, "IPosMemoryCardReaderImpl");
    }
    
    /**
     * A null binder yields null. A binder local to this process is returned as the object itself,
     * so calls become plain Java calls with no parceling. Any other binder is wrapped in a new
     * Proxy on every call.
     */
    public static IPosMemoryCardReaderImpl asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface("IPosMemoryCardReaderImpl");
      if ((iin != null) && ((iin instanceof IPosMemoryCardReaderImpl))) {
        return (IPosMemoryCardReaderImpl)iin;
      }
      return new Proxy(obj);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    /**
     * Each case checks the interface token and then reads arguments in exactly the order Proxy
     * wrote them, because reading one field out of place would shift every value after it. Every
     * handled code returns true, and unknown codes fall through to Binder.onTransact.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      default: 
        return super.onTransact(code, data, reply, flags);
      // INTERFACE_TRANSACTION: report the interface descriptor
      case 1598968902: 
        reply.writeString("IPosMemoryCardReaderImpl");
        return true;
      case 1: 
        // enforceInterface throws SecurityException when the caller's token differs from this
        // descriptor, so the method is never reached on a mismatch.
        data.enforceInterface("IPosMemoryCardReaderImpl");
        // The code parameter is reused to hold the method's result once dispatch is done.
        code = getSupportCardType();
        reply.writeNoException();
        reply.writeInt(code);
        return true;
      case 2: 
      {
        data.enforceInterface("IPosMemoryCardReaderImpl");
        boolean supported = isSupportCardType(data.readInt());
        reply.writeNoException();
        // The boolean is encoded as 1 or 0, and the proxy treats only 1 as true.
        reply.writeInt(supported ? 1 : 0);
        return true;
      }
      case 3: 
      {
        data.enforceInterface("IPosMemoryCardReaderImpl");
        int cardType = data.readInt();
        IBinder cb = data.readStrongBinder();
        // The output buffer is created here rather than read from the request; the implementation
        // fills it and it is written after the result.
        PosByteArray rspBuf = new PosByteArray();
        code = open(cardType, rspBuf, cb);
        reply.writeNoException();
        reply.writeInt(code);
        // The reply layout is the result int, a presence marker of 1, and then the buffer
        // contents; flag 1 is the value of Parcelable.PARCELABLE_WRITE_RETURN_VALUE.
        if (rspBuf != null)
        {
          reply.writeInt(1);
          rspBuf.writeToParcel(reply, 1);
          return true;
        }
        // A marker of 0 with no buffer data tells the proxy to leave the caller's buffer
        // unchanged.
        reply.writeInt(0);
        return true;
      }
      case 4: 
        data.enforceInterface("IPosMemoryCardReaderImpl");
        code = close(data.readStrongBinder());
        reply.writeNoException();
        reply.writeInt(code);
        return true;
      case 5: 
      {
        data.enforceInterface("IPosMemoryCardReaderImpl");
        int cardType = data.readInt();
        int zone = data.readInt();
        int address = data.readInt();
        int len = data.readInt();
        int opFlag = data.readInt();
        int specFlag = data.readInt();
        PosByteArray rspBuf = new PosByteArray();
        code = read(cardType, zone, address, len, opFlag, specFlag, rspBuf);
        reply.writeNoException();
        reply.writeInt(code);
        if (rspBuf != null)
        {
          reply.writeInt(1);
          rspBuf.writeToParcel(reply, 1);
          return true;
        }
        reply.writeInt(0);
        return true;
      }
      case 6: 
      {
        data.enforceInterface("IPosMemoryCardReaderImpl");
        int cardType = data.readInt();
        int zone = data.readInt();
        int address = data.readInt();
        int opFlag = data.readInt();
        int specFlag = data.readInt();
        // createByteArray turns the length of -1 that writeByteArray writes for a null array back
        // into null, so reqBuf can reach write as null.
        byte[] reqBuf = data.createByteArray();
        code = write(cardType, zone, address, opFlag, specFlag, reqBuf);
        reply.writeNoException();
        reply.writeInt(code);
        return true;
      }
      case 7: 
      {
        data.enforceInterface("IPosMemoryCardReaderImpl");
        int cardType = data.readInt();
        int zone = data.readInt();
        int opFlag = data.readInt();
        int specFlag = data.readInt();
        byte[] reqBuf = data.createByteArray();
        code = verify(cardType, zone, opFlag, specFlag, reqBuf);
        reply.writeNoException();
        reply.writeInt(code);
        return true;
      }
      case 8: 
      {
        data.enforceInterface("IPosMemoryCardReaderImpl");
        int cardType = data.readInt();
        int zone = data.readInt();
        int opFlag = data.readInt();
        int specFlag = data.readInt();
        byte[] reqBuf = data.createByteArray();
        code = update(cardType, zone, opFlag, specFlag, reqBuf);
        reply.writeNoException();
        reply.writeInt(code);
        return true;
      }
      case 9: 
      {
        data.enforceInterface("IPosMemoryCardReaderImpl");
        int cardType = data.readInt();
        int zone = data.readInt();
        int opFlag = data.readInt();
        int specFlag = data.readInt();
        // pac receives no address or length, only the four ints, and returns its data through the
        // same marker-and-buffer layout as read.
        PosByteArray rspBuf = new PosByteArray();
        code = pac(cardType, zone, opFlag, specFlag, rspBuf);
        reply.writeNoException();
        reply.writeInt(code);
        if (rspBuf != null)
        {
          reply.writeInt(1);
          rspBuf.writeToParcel(reply, 1);
          return true;
        }
        reply.writeInt(0);
        return true;
      }
      case 10: 
        data.enforceInterface("IPosMemoryCardReaderImpl");
        code = status();
        reply.writeNoException();
        reply.writeInt(code);
        return true;
      case 11: 
      {
        data.enforceInterface("IPosMemoryCardReaderImpl");
        byte[] reqBuf = data.createByteArray();
        // transmitRawCmd takes no card type or zone; the request bytes go to the implementation as
        // they arrived.
        PosByteArray rspBuf = new PosByteArray();
        code = transmitRawCmd(reqBuf, rspBuf);
        reply.writeNoException();
        reply.writeInt(code);
        if (rspBuf != null)
        {
          reply.writeInt(1);
          rspBuf.writeToParcel(reply, 1);
          return true;
        }
        reply.writeInt(0);
        return true;
      }
      }
    }
    
    /**
     * Client side: each method builds a request parcel, sends it synchronously through mRemote and
     * decodes the reply in the order the Stub wrote it.
     */
    private static class Proxy
      implements IPosMemoryCardReaderImpl
    {
      private final IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      public IBinder asBinder()
      {
        // This returns the remote binder, not the Proxy, so passing it back to asInterface yields
        // a new Proxy over the same connection.
        return this.mRemote;
      }
      
      public int close(IBinder cb)
        throws RemoteException
      {
        // Both parcels come from the Parcel pool and are recycled in finally, so they are returned
        // even when transact or readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("IPosMemoryCardReaderImpl");
          data.writeStrongBinder(cb);
          // Flags 0 make this a two-way call that blocks until the service's onTransact has
          // written the reply; 4 is the close case there.
          this.mRemote.transact(4, data, reply, 0);
          // readException rethrows any exception the service recorded in the reply. When the
          // service wrote none, the next int is the result.
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public String getInterfaceDescriptor()
      {
        return "IPosMemoryCardReaderImpl";
      }
      
      public int getSupportCardType()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("IPosMemoryCardReaderImpl");
          this.mRemote.transact(1, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean isSupportCardType(int cardType)
        throws RemoteException
      {
        // supported starts false, so any reply value other than 1 is reported as unsupported.
        boolean supported = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("IPosMemoryCardReaderImpl");
          data.writeInt(cardType);
          this.mRemote.transact(2, data, reply, 0);
          reply.readException();
          if (reply.readInt() == 1) {
            supported = true;
          }
          return supported;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int open(int cardType, PosByteArray rspBuf, IBinder cb)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("IPosMemoryCardReaderImpl");
          data.writeInt(cardType);
          data.writeStrongBinder(cb);
          this.mRemote.transact(3, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          // This is the presence marker the Stub writes after the result. For example, result 0
          // followed by marker 1 fills rspBuf, while a marker of 0 or a null rspBuf leaves it
          // untouched and still returns the result.
          if (reply.readInt() != 0)
          {
            if (rspBuf != null) {
              rspBuf.readFromParcel(reply);
            }
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int pac(int cardType, int zone, int opFlag, int specFlag, PosByteArray rspBuf)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          // The four ints are written in the order pac's Stub case reads them; there is no address
          // or length here, unlike read.
          data.writeInterfaceToken("IPosMemoryCardReaderImpl");
          data.writeInt(cardType);
          data.writeInt(zone);
          data.writeInt(opFlag);
          data.writeInt(specFlag);
          this.mRemote.transact(9, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
          {
            if (rspBuf != null) {
              rspBuf.readFromParcel(reply);
            }
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int read(int cardType, int zone, int address, int len, int opFlag, int specFlag, PosByteArray rspBuf)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          // Six ints follow the token, and their order must match the reads in case 5 of
          // onTransact.
          data.writeInterfaceToken("IPosMemoryCardReaderImpl");
          data.writeInt(cardType);
          data.writeInt(zone);
          data.writeInt(address);
          data.writeInt(len);
          data.writeInt(opFlag);
          data.writeInt(specFlag);
          this.mRemote.transact(5, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
          {
            if (rspBuf != null) {
              rspBuf.readFromParcel(reply);
            }
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int status()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("IPosMemoryCardReaderImpl");
          // status carries no arguments; transaction 10 returns only the int result.
          this.mRemote.transact(10, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int transmitRawCmd(byte[] reqBuf, PosByteArray rspBuf)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("IPosMemoryCardReaderImpl");
          // A null reqBuf is sent as length -1 and arrives at the service as null.
          data.writeByteArray(reqBuf);
          this.mRemote.transact(11, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          if (reply.readInt() != 0)
          {
            if (rspBuf != null) {
              rspBuf.readFromParcel(reply);
            }
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int update(int cardType, int zone, int opFlag, int specFlag, byte[] reqBuf)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("IPosMemoryCardReaderImpl");
          data.writeInt(cardType);
          data.writeInt(zone);
          data.writeInt(opFlag);
          data.writeInt(specFlag);
          // The byte array comes after the four ints, which is also the order case 8 reads them
          // in.
          data.writeByteArray(reqBuf);
          this.mRemote.transact(8, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int verify(int cardType, int zone, int opFlag, int specFlag, byte[] reqBuf)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("IPosMemoryCardReaderImpl");
          data.writeInt(cardType);
          data.writeInt(zone);
          data.writeInt(opFlag);
          data.writeInt(specFlag);
          // verify uses the same layout as update but transaction 7, so the two are told apart
          // only by their code.
          data.writeByteArray(reqBuf);
          this.mRemote.transact(7, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public int write(int cardType, int zone, int address, int opFlag, int specFlag, byte[] reqBuf)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("IPosMemoryCardReaderImpl");
          data.writeInt(cardType);
          data.writeInt(zone);
          data.writeInt(address);
          data.writeInt(opFlag);
          data.writeInt(specFlag);
          // write adds address between zone and opFlag; transaction 6 reads five ints and then the
          // array in that order.
          data.writeByteArray(reqBuf);
          this.mRemote.transact(6, data, reply, 0);
          reply.readException();
          int result = reply.readInt();
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
