/*
 * Captures a view model and an indoor path-loss environment so that each later no-argument call
 * forwards both to onIndoorEnvironmentClick and returns its result.
 */
package uk.co.galravik.nettools.ui

import uk.co.galravik.nettools.model.IndoorPathLossEnv

class SelectIndoorEnvironment(
   @JvmField val model: NetToolsViewModel,
   @JvmField val env: IndoorPathLossEnv,
) : Function0<Any?> {

   override fun invoke(): Any? {
      return onIndoorEnvironmentClick(this.model, this.env)
   }

   companion object {
      @JvmStatic
      fun create(model: NetToolsViewModel, env: IndoorPathLossEnv): SelectIndoorEnvironment {
         return SelectIndoorEnvironment(model, env)
      }
   }
}
