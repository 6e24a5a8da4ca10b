/*
 * Holds a copy-on-write listener list and a keep-alive flag for an owner. The activity constructor
 * sets keepAlive true and kind 0, the fragment constructor sets keepAlive false and kind 1, and
 * source keeps the owner.
 */
package app.webview;

import io.nordera.app.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

public final class CallbackHolder {

   public final CopyOnWriteArrayList listeners;
   public final boolean keepAlive;

   public CallbackHandler handler;
   // 0 when created for the activity, 1 when created for a fragment
   public int kind;
   public Object source;

   public CallbackHolder(boolean keepAlive) {
      this.keepAlive = keepAlive;
      this.listeners = new CopyOnWriteArrayList();
   }

   public CallbackHolder(MainActivity source) {
      this(true);
      this.kind = 0;
      this.source = source;
   }

   public CallbackHolder(androidx.fragment.app.Fragment source) {
      this(false);
      this.kind = 1;
      this.source = source;
   }

   public final void release() {
   }

   public interface CallbackHandler {
   }
}
