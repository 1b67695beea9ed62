/*
 * Callback that hands one result string to whoever implements it.
 */
package com.dalmelia.apdemo.interfaced;

public interface MessageUpdateTest {
    void updateData(String result);
}
