// Stand-in for the list that Expo's autolinking generates at build time: the app's own Expo
// modules and packages.
package expo.modules

import ch.bradavel.anruf.BradavelAnrufModule
import ch.bradavel.anruf.BradavelAnrufPackage
import ch.bradavel.bewegung.BradavelBewegungModule
import expo.modules.core.interfaces.Package
import expo.modules.kotlin.modules.Module

object ExpoModulesPackageList {
  @JvmStatic
  fun getPackageList(): List<Package> = listOf(BradavelAnrufPackage())

  @JvmStatic
  fun getModulesList(): List<Class<out Module>> =
    listOf(BradavelAnrufModule::class.java, BradavelBewegungModule::class.java)
}
