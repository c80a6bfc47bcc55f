/*
 * Holds a saved scale, an offset in seconds and an optional subtitle name.
 */
package vip.yandao.shuziguajia.store

data class SubDriftSaved(val scale: Double, val offsetSec: Double, val subName: String?)
