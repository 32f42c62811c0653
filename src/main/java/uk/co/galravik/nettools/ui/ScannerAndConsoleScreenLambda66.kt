package uk.co.galravik.nettools.ui

import kotlin.jvm.functions.Function0
import uk.co.galravik.nettools.model.CellGenerationFilter

/**
 * Binds one view model and one filter so that a no-argument callback can pass both on every call.
 */
class ScannerAndConsoleScreenLambda66(
   @JvmField val model: NetToolsViewModel,
   @JvmField val filter: CellGenerationFilter,
) : Function0<Any?> {

   override fun invoke(): Any? {
      return onCellGenerationFilterSelected(this.model, this.filter)
   }

   companion object {
      @JvmStatic
      fun create(model: NetToolsViewModel, filter: CellGenerationFilter): ScannerAndConsoleScreenLambda66 {
         return ScannerAndConsoleScreenLambda66(model, filter)
      }
   }
}
