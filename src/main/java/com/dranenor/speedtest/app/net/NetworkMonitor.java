/*
 * Listens for connectivity broadcasts and keeps the active network as a NetworkState, or null when
 * no connected network exists. The constructor registers the receiver and takes a first reading;
 * each later broadcast re-reads the state from the ConnectivityManager and compares it with the
 * stored one. Listeners hear only about a change. A new null state is reported as a disconnection,
 * and any other value is passed on as the new network. Each notification walks a snapshot of the
 * listener list that is released once the walk ends.
 */
package com.dranenor.speedtest.app.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

import com.dranenor.framework.SnapshotListenerSet;
import com.dranenor.utils.ObjectUtils;

import java.util.List;

/**
 * Tracks the active network and notifies listeners when it changes.
 */
public class NetworkMonitor
    extends BroadcastReceiver
{
    private final ListenerList listeners = new ListenerList();
    /**
     * Null means no connected active network; volatile so getCurrentNetwork sees the latest value
     * written by refresh.
     */
    private volatile NetworkState currentNetwork;

    public NetworkMonitor(Context ctx)
    {
        final IntentFilter newintents = new IntentFilter();
        newintents.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        ctx.registerReceiver(this, newintents);

        // No listener can be registered yet, so this first reading only seeds currentNetwork.
        refresh(ctx);
    }

    /**
     * Request that the current state be refreshed. If a change is detected, listeners will be notified.
     */
    private void refresh(Context ctx)
    {
        NetworkState curState = detectNetwork(ctx);
        // Compared through NetworkState.equals on type, subtype and metered, so a broadcast that
        // changes none of them notifies nobody.
        if (!ObjectUtils.safeEquals(curState, currentNetwork))
        {
            currentNetwork = curState;
            // notify listeners
            if (currentNetwork == null)
            {
                listeners.notifyDisconnected();
            }
            else
            {
                listeners.notifyChanged(currentNetwork);
            }
        }
    }

    private NetworkState detectNetwork(Context ctx)
    {
        ConnectivityManager conMan =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMan == null)
        {
            return null; // obviously not connected!
        }
        else
        {
            // The metered flag is read before the connected check but is kept only when a
            // connected network is found.
            boolean metered = ConnectivityManagerCompat.isActiveNetworkMetered(conMan);
            NetworkInfo netInfo = conMan.getActiveNetworkInfo();
            if (netInfo == null || !netInfo.isConnected())
            {
                return null; // not connected!
            }
            else
            {
                return new NetworkState(netInfo.getType(), netInfo.getSubtype(), metered);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        refresh(context);
    }

    public void addListener(Listener listener)
    {
        listeners.addListener(listener);
    }

    public NetworkState getCurrentNetwork()
    {
        return currentNetwork;
    }

    private static class ListenerList
        extends SnapshotListenerSet.ListSnapshot<Listener>
    {
        public ListenerList()
        {
            super(true);
        }

        public void notifyChanged(NetworkState t)
        {
            // The snapshot is released in finally, so it is returned even if a listener throws.
            List<Listener> snapshot = acquireSnapshot();
            try
            {
                for (int i = 0; i < snapshot.size(); ++i)
                {
                    snapshot.get(i).onNetworkChanged(t);
                }
            }
            finally
            {
                releaseSnapshot(snapshot);
            }
        }

        // Tells every listener that there is no active network
        public void notifyDisconnected()
        {
            List<Listener> snapshot = acquireSnapshot();
            try
            {
                for (int i = 0; i < snapshot.size(); ++i)
                {
                    snapshot.get(i).onDisconnected();
                }
            }
            finally
            {
                releaseSnapshot(snapshot);
            }
        }
    }

    public interface Listener
    {
        public void onNetworkChanged(NetworkState newNet);

        public void onDisconnected();
    }
}
