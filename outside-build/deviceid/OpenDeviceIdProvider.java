/*
 * Fetches a device identifier from a system service over Android Binder, as a DeviceIdSupplier.
 * The service is reached through an explicit intent. getOaid binds once and keeps the connection
 * in a shared holder. It then makes two raw Binder transactions: one asks whether the id is
 * supported, the other reads the id string. Every failure returns null, except a holder whose
 * context is missing, which throws.
 */
package deviceid;

import A1.DeviceIdProxy;
import A1.RemoteBinder;

import C.ServiceConnectionHolder;
import C1.DeviceIdServiceConnection;

import W0.DeviceIdSupplier;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.RemoteException;

/** Reads the device id from the `com.zui.deviceidservice` service. */
public final class OpenDeviceIdProvider implements DeviceIdSupplier {
    /**
     * Set after the first bind attempt whether or not it succeeded, so bindService runs at most
     * once per instance.
     */
    public boolean bound;
    /**
     * Holds the ServiceConnectionHolder made on first use, typed Object and cast back wherever it
     * is read.
     */
    public Object holder;
    /**
     * Result of bindService; once false, every call returns null because binding is never retried.
     */
    public boolean serviceBound;

    /**
     * {@inheritDoc}
     * @param context  the Android context, may be null
     * @return the device id string, or `null`
     */
    @Override
    public String getOaid(Context context) {
        boolean isSupported;
        String deviceId;
        if (context == null) {
            return null;
        }
        if (!bound) {
            ServiceConnectionHolder newHolder = new ServiceConnectionHolder(1, false);
            holder = newHolder;
            newHolder.context = context;
            newHolder.connection = new DeviceIdServiceConnection(newHolder);
            Intent intent = new Intent();
            intent.setClassName("com.zui.deviceidservice", "com.zui.deviceidservice.DeviceidService");
            serviceBound = ((Context) newHolder.context).bindService(intent, (DeviceIdServiceConnection) newHolder.connection, Context.BIND_AUTO_CREATE);
            bound = true;
        }
        if (!serviceBound) {
            return null;
        }
        ServiceConnectionHolder boundHolder = (ServiceConnectionHolder) holder;
        try {
            // The service object is read from the holder on each call; while it is null the id
            // counts as unsupported, so such calls return null.
            RemoteBinder service = (RemoteBinder) boundHolder.service;
            if (service != null) {
                DeviceIdProxy proxy = (DeviceIdProxy) service;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The interface token goes first so the remote side can check the descriptor;
                    // a nonzero reply int means supported.
                    data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                    proxy.binder.transact(3, data, reply, 0);
                    // readException rethrows any exception the service wrote into the reply before
                    // the result is read.
                    reply.readException();
                    isSupported = reply.readInt() != 0;
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            } else {
                isSupported = false;
            }
        } catch (RemoteException ignored) {
            isSupported = false;
        }
        if (!isSupported) {
            return null;
        }
        ServiceConnectionHolder info = (ServiceConnectionHolder) holder;

        // The context is set on the holder at bind time, so this guards against it having been
        // cleared since.
        if (info.context == null) {
            throw new IllegalArgumentException("Context is null, must be new OpenDeviceId first");
        }
        try {
            RemoteBinder service = (RemoteBinder) info.service;
            if (service != null) {
                DeviceIdProxy proxy = (DeviceIdProxy) service;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                    proxy.binder.transact(1, data, reply, 0);
                    reply.readException();
                    deviceId = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            } else {
                deviceId = null;
            }
        } catch (RemoteException e) {
            // A failure here is logged, unlike the support check, which swallows it.
            e.printStackTrace();
            return null;
        }

        return deviceId;
    }
}
