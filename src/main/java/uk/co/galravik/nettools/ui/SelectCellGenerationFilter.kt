/*
 * Binds a view model and one cell generation filter into a no-argument callable, so each
 * invocation passes that pair to onCellGenerationFilterSelected.
 */
package uk.co.galravik.nettools.ui

import uk.co.galravik.nettools.model.CellGenerationFilter

class SelectCellGenerationFilter(
   @JvmField val model: NetToolsViewModel,
   @JvmField val filter: CellGenerationFilter,
) : Function0<Any?> {

   override fun invoke(): Any? {
      return onCellGenerationFilterSelected(this.model, this.filter)
   }

   companion object {
      /**
       * JvmStatic exposes this factory as a static method on the class for Java callers.
       */
      @JvmStatic
      fun create(model: NetToolsViewModel, filter: CellGenerationFilter): SelectCellGenerationFilter {
         return SelectCellGenerationFilter(model, filter)
      }
   }
}
