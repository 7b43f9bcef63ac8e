// Stand-in for the logging service's interface.
package com.google.android.gms.b;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.clearcut.LogEventParcelable;

interface aab extends IInterface {
    void a(zu callback, LogEventParcelable event) throws RemoteException;
}
