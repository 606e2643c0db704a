// Example: looks for the panel from this machine's own IP, trying a saved address first if given.
// Usage: FindPanel ownIp [saved]
package ru.torrotec.smarthome

fun main(args: Array<String>) {
    val found = PanelFinder.find(null, args[0], args.getOrNull(1))
    println(if (found != null) "panel found at $found" else "no panel found")
}
