/*
 * A row's title for the list and text for the reading screen.
 */
package p8

data class Category(val title: String, val text: String)
