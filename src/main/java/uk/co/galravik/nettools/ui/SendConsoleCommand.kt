/*
 * Holds a view model and, on each invocation, hands it to onConsoleAction, returning that call's
 * result unchanged.
 */
package uk.co.galravik.nettools.ui

class SendConsoleCommand(
   @JvmField val model: NetToolsViewModel,
) : Function0<Any?> {

   override fun invoke(): Any? {
      return onConsoleAction(this.model)
   }

   companion object {
      @JvmStatic
      fun create(model: NetToolsViewModel): SendConsoleCommand {
         return SendConsoleCommand(model)
      }
   }
}
