package uk.co.galravik.nettools.ui

/**
 * restoreOnDismiss is handed to onScanItemDetailsDismissed rather than invoked here, so whether it
 * runs is decided there.
 */
class DismissScanItemDetails(
   @JvmField val model: NetToolsViewModel,
   @JvmField val restoreOnDismiss: Function0<Any?>,
) : Function0<Any?> {

   override fun invoke(): Any? {
      return onScanItemDetailsDismissed(this.model, this.restoreOnDismiss)
   }

   companion object {
      @JvmStatic
      fun create(model: NetToolsViewModel, restoreOnDismiss: Function0<Any?>): DismissScanItemDetails {
         return DismissScanItemDetails(model, restoreOnDismiss)
      }
   }
}
