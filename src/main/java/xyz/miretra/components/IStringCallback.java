/*
 * Callback that hands one string result to its receiver.
 */
package xyz.miretra.components;

public interface IStringCallback {
    void onCallback(String value);
}
