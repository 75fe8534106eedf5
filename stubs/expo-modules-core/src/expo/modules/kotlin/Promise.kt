// Stand-in for expo-modules-core's Promise: the modules only name the type.
package expo.modules.kotlin

interface Promise
