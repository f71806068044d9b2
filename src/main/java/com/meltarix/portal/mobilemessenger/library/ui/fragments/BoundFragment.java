package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.avatar.MessengerUtils;
import com.meltarix.portal.mobilemessenger.library.model.EmptyHolder;
import com.meltarix.portal.mobilemessenger.library.service.ServerConnection;
import com.meltarix.portal.mobilemessenger.library.service.ServiceBinder;

/**
 * Keeps a service binding and a connectivity receiver for the time between onResume() and
 * onPause(). Both are released in onPause().
 */
public abstract class BoundFragment extends androidx.fragment.app.Fragment implements ServerConnection.ConnectionListener2 {
    private IntentFilter connectivityFilter;
    private boolean receiverRegistered;
    protected ServiceBinder boundService;
    protected boolean serviceBound;

    ///
    // Internet Connectivity Observation
    ///

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards only when a network is available and a binder exists. Events arriving while
            // unbound are dropped.
            if (MessengerUtils.isNetworkAvailable(context) && boundService != null) {
                final ServiceBinder service = boundService;
                if (service.connection != null) {
                    service.connection.onInternetConnected();
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The filter must exist before onResume() registers the receiver with it.
        connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    ///
    // Service Binding
    ///

    @Override
    public void onResume() {
        super.onResume();

        // service binding
        if (boundService == null) {
            // A binder is created only when none exists. onPause() clears it, so each later
            // onResume() creates a fresh one.
            boundService = ServiceBinder.create(this, getClass().getSimpleName());
            boundService.bind();
        }

        // connectivity observing
        final androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity != null) {
            // The flag prevents double registration and keeps onPause() from unregistering a
            // receiver that was never registered, which would throw IllegalArgumentException.
            if (!receiverRegistered) {
                activity.registerReceiver(connectivityReceiver, connectivityFilter);
                receiverRegistered = true;
            }
        }
    }

    @Override
    public void onPause() {
        final androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity != null) {
            if (receiverRegistered) {
                activity.unregisterReceiver(connectivityReceiver);
                receiverRegistered = false;
            }
        }
        serviceBound = false;
        if (boundService != null) {
            Logger2.debug2("BoundFragment", "BoundFragment -> Unbinding Service…");
            boundService.unbind();
            // Clears the binding state directly instead of waiting for a detach callback.
            onDetached();
            boundService = null;
        }
        super.onPause();
    }

    public final ServiceBinder getBoundService() {
        return boundService;
    }

    //// ServerConnection.ConnectionListener2

    @Override
    public void onAttached() {
        boundService = boundService;
        serviceBound = true;
    }

    @Override
    public void onDetached() {
        serviceBound = false;
        boundService = null;
    }

    @Override
    public final void onLoggedOut() {
        org.greenrobot.eventbus.EventBus.getDefault().post(new EmptyHolder());
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onConnectionLost() {
    }

    @Override
    public final void onConnectingStarted() {
    }
}
