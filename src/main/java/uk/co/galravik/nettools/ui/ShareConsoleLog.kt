/*
 * Bundles a view model, a share callback and an activity context, then forwards all three to
 * onShareLog whenever this no-argument callable is invoked, returning its result.
 */
package uk.co.galravik.nettools.ui

import android.content.Context

class ShareConsoleLog(
   @JvmField val model: NetToolsViewModel,
   @JvmField val onShare: Function0<Any?>,
   @JvmField val activityContext: Context,
) : Function0<Any?> {

   override fun invoke(): Any? {
      return onShareLog(this.model, this.onShare, this.activityContext)
   }

   companion object {
      @JvmStatic
      fun create(
         model: NetToolsViewModel,
         onShare: Function0<Any?>,
         activityContext: Context,
      ): ShareConsoleLog {
         return ShareConsoleLog(model, onShare, activityContext)
      }
   }
}
