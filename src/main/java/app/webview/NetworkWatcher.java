/*
 * Forwards each network availability, capability change and loss reported by ConnectivityManager
 * to the activity's scheduleNetworkUpdate, ignoring the network and capability details, so every
 * connectivity change goes through one update path on the activity.
 */
package app.webview;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import io.nordera.app.MainActivity;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
   public final MainActivity activity;

   public NetworkWatcher(MainActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void onAvailable(Network network) {
      this.activity.scheduleNetworkUpdate();
   }

   @Override
   public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
      this.activity.scheduleNetworkUpdate();
   }

   @Override
   public final void onLost(Network network) {
      this.activity.scheduleNetworkUpdate();
   }
}
