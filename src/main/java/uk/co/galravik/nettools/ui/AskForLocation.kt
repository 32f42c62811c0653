/*
 * Wraps a context in a no-argument callable that runs askForLocation with that context each time
 * it is invoked.
 */
package uk.co.galravik.nettools.ui

import android.content.Context

class AskForLocation(
   @JvmField val context: Context,
) : Function0<Any?> {

   override fun invoke(): Any? {
      return askForLocation(this.context)
   }

   companion object {
      @JvmStatic
      fun create(context: Context): AskForLocation {
         return AskForLocation(context)
      }
   }
}
