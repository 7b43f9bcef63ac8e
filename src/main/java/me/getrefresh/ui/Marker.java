/*
 * Declares no methods, so implementing it adds no behaviour.
 */
package me.getrefresh.ui;

public interface Marker {
}
