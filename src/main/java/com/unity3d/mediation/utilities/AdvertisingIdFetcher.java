/*
 * Fetches the device advertising ID by binding to the Google Play services identifier service and
 * calling it over raw Binder transactions. fetch binds with a LocalWaiter and blocks until that
 * connection hands over the service binder. It then wraps the binder through Stub.asInterface,
 * stores the ID in an atomic reference and unbinds. getAdvertisingId returns whatever the last
 * successful fetch stored, or null if none has. The nested Proxy builds each call's Parcel by
 * hand, with the interface token and a fixed transaction code.
 */
package com.unity3d.mediation.utilities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.annotation.Nullable;

import com.unity3d.mediation.logger.MediationLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

public class AdvertisingIdFetcher implements AdvertisingIdProvider {
    /**
     * Stays null until a fetch succeeds, and keeps its old value when a later fetch fails.
     */
    public AtomicReference<String> advertisingId;

    public AdvertisingIdFetcher() {
        advertisingId = new AtomicReference<>();
    }

    @Override
    public void fetch(Context context) {
        // A fresh waiter is made for each call, because a LocalWaiter hands out its binder only
        // once.
        LocalWaiter localWaiter = new LocalWaiter();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // BIND_AUTO_CREATE starts the service if needed; false means nothing was bound, so there
        // is nothing to wait for or unbind.
        boolean isBound = context.bindService(intent, localWaiter, Context.BIND_AUTO_CREATE);
        try {
            if (isBound) {
                // takeBinder blocks with no timeout until onServiceConnected delivers the binder,
                // so this thread waits on the connection callback.
                AdvertisingIdService advertisingIdService = AdvertisingIdFetcher.AdvertisingIdService.Stub.asInterface(localWaiter.takeBinder());
                if (advertisingIdService != null) {
                    advertisingId.set(advertisingIdService.getAdvertisingId());
                    // Sends true through transaction 2; the boolean the service returns is not
                    // used.
                    advertisingIdService.setAdTrackingLimited(true);
                }
            } else {
                MediationLogger.verbose("Could not bind to identifier service intent.");
            }
        } catch (RemoteException | IllegalStateException | InterruptedException e) {
            MediationLogger.verbose("Couldn't get advertising info: " + e);
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that the blocking take cleared, so callers further
                // up still see the interrupt.
                Thread.currentThread().interrupt();
            }
        } finally {
            // Unbinds whenever the bind succeeded, including after an exception, so the connection
            // is released on every path.
            if (isBound) {
                context.unbindService(localWaiter);
            }
        }
    }

    @Override
    @Nullable
    public String getAdvertisingId() {
        return advertisingId.get();
    }

    /**
     * One-shot bridge between the asynchronous ServiceConnection callback and the thread blocked
     * in fetch, passing the binder across through a queue.
     */
    public class LocalWaiter implements ServiceConnection {
        public final BlockingQueue<IBinder> binderQueue =
                new LinkedBlockingQueue<>();
        public boolean consumed;

        public IBinder takeBinder() throws InterruptedException, IllegalStateException {
            // A second call throws rather than waiting on the queue for another binder.
            if (consumed) {
                throw new IllegalStateException();
            }
            consumed = true;
            return binderQueue.take();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // The queue is unbounded, so put does not wait; it wakes the thread blocked in
                // takeBinder.
                binderQueue.put(service);
            } catch (InterruptedException e) {
                MediationLogger.verbose("Couldn't put service to binder queue");
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    public interface AdvertisingIdService extends IInterface {
        String getAdvertisingId() throws RemoteException;

        boolean setAdTrackingLimited(boolean isAdTrackingLimited) throws RemoteException;

        abstract class Stub extends Binder implements AdvertisingIdService {
            /**
             * Returns null for a null binder, and the in-process object when the binder is local
             * and implements this interface. Otherwise it returns a Proxy that forwards calls
             * through the binder.
             */
            public static AdvertisingIdService asInterface(IBinder obj) {
                if (obj == null) {
                    return null;
                }
                IInterface localInterface = obj.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                return localInterface instanceof AdvertisingIdService ? (AdvertisingIdService) localInterface : new Proxy(obj);
            }

            /**
             * Client side of the service: each method writes the interface token and arguments,
             * transacts with a fixed code, and reads the reply.
             */
            public static class Proxy implements AdvertisingIdService {
                public final IBinder remote;

                public Proxy(IBinder remote) {
                    this.remote = remote;
                }

                @Override
                public IBinder asBinder() {
                    return remote;
                }

                @Override
                public String getAdvertisingId() throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        remote.transact(1, data, reply, 0);
                        // Rethrows any error the service wrote into the reply as a local
                        // exception, before the result is read.
                        reply.readException();
                        return reply.readString();
                    } finally {
                        // Parcels come from a pool, so both are recycled on every path, including
                        // when transact or readException throws.
                        reply.recycle();
                        data.recycle();
                    }
                }

                @Override
                public boolean setAdTrackingLimited(boolean isAdTrackingLimited) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    boolean adTrackingLimited = false;
                    try {
                        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                        // Booleans cross the Binder as ints, 1 for true and 0 for false; the reply
                        // is read the same way, with any non-zero int meaning true.
                        data.writeInt(isAdTrackingLimited ? 1 : 0);
                        remote.transact(2, data, reply, 0);
                        reply.readException();
                        adTrackingLimited = reply.readInt() != 0;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                    return adTrackingLimited;
                }
            }
        }
    }
}
