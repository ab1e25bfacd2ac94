package com.obbedor.wise.seller.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obbedor.app.core.common.LogUtil;
import com.obbedor.wise.seller.JoyinWiseApplication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * On each connectivity broadcast, stores the reachability result in the application-wide network
 * flag.
 */
public class NetworkReceiver extends BroadcastReceiver {

    protected Context context;

    /**
     * 判断网络是否畅通
     */
    public boolean isNetworkReachable() {

        ConnectivityManager  connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no default network. That case counts as
        // unreachable.
        NetworkInfo info = connManager.getActiveNetworkInfo();

        if (info != null && info.isAvailable())
        {

            try
            {
                // The lookup does network I/O and blocks the calling thread. Any exception from it
                // or from the probe is reported as unreachable.
                InetAddress inetAddress = InetAddress.getByName("www.baidu.com");
                // the probe result is ignored; only a failing lookup counts as unreachable
                inetAddress.isReachable(3);
                return true;
            }
            catch (UnknownHostException e)
            {
                return false;
            }
            catch (IOException e)
            {
                return false;
            }
            catch (Exception e)
            {
                return false;
            }

        }
        else
        {
            return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This must be set before isNetworkReachable, which reads this field.
        this.context = context;
        // isNetworkReachable does network I/O, which the main thread may not do: it runs on a thread
        // of its own, and the broadcast stays pending until the flag is set.
        final PendingResult pending = goAsync();
        new Thread(new Runnable() {
            public void run() {
                JoyinWiseApplication.setNetworkAvailable(isNetworkReachable());

                LogUtil.logInfo("NetworkReceiver","the network change status:"+JoyinWiseApplication.getNetworkAvailable());
                pending.finish();
            }
        }).start();
    }
}
