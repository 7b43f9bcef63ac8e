/*
 * Single-method callback interface; implementers receive onComplete with no arguments.
 */
package me.getrefresh.ui;

public interface NoteCallback {

    public abstract void onComplete();

}
