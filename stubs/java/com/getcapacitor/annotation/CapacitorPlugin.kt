// Stand-in for the Capacitor host: the annotations a plugin class and its permission callbacks carry.
package com.getcapacitor.annotation

/** Names a plugin for the web side and the permission aliases it may request. */
@Target(AnnotationTarget.CLASS)
annotation class CapacitorPlugin(val name: String = "", val permissions: Array<Permission> = [])

/** A permission alias and the Android permissions it stands for. */
annotation class Permission(val alias: String = "", val strings: Array<String> = [])

/** Marks a plugin method that gets the call back after a permission request. */
@Target(AnnotationTarget.FUNCTION)
annotation class PermissionCallback
