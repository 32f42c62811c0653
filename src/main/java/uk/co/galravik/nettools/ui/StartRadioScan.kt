/*
 * Wraps a view model in a no-argument callable whose invocation passes it to onScanClicked and
 * returns that result.
 */
package uk.co.galravik.nettools.ui

class StartRadioScan(
   @JvmField val model: NetToolsViewModel,
) : Function0<Any?> {

   override fun invoke(): Any? {
      return onScanClicked(this.model)
   }

   companion object {
      @JvmStatic
      fun create(model: NetToolsViewModel): StartRadioScan {
         return StartRadioScan(model)
      }
   }
}
