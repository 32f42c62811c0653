package uk.co.galravik.nettools.ui

import kotlin.jvm.functions.Function0

/**
 * restoreOnDismiss is handed to onSheetDismissed rather than invoked here, so whether it runs is
 * decided there.
 */
class ScannerAndConsoleScreenLambda67(
   @JvmField val model: NetToolsViewModel,
   @JvmField val restoreOnDismiss: Function0<Any?>,
) : Function0<Any?> {

   override fun invoke(): Any? {
      return onSheetDismissed(this.model, this.restoreOnDismiss)
   }

   companion object {
      @JvmStatic
      fun create(model: NetToolsViewModel, restoreOnDismiss: Function0<Any?>): ScannerAndConsoleScreenLambda67 {
         return ScannerAndConsoleScreenLambda67(model, restoreOnDismiss)
      }
   }
}
