/*
 * Robolectric tests for three app helpers: the message dialog's text setter, resource lookup by
 * name, and broadcast sending through ActivityUtils. Views are found by ids that
 * Utils.getResourceIdByName resolves from strings such as "R.id.show_message_content".
 */
package com.dalmelia.apdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.TextView;

import com.dalmelia.apdemo.dialog.ShowMessagAllDialog;
import com.dalmelia.apdemo.util.ActivityUtils;
import com.dalmelia.apdemo.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void messageDialogShowsItsTextAndButtons() {
        // setupActivity takes the activity through create, start and resume so that it can host a
        // dialog.
        Activity activity = Robolectric.setupActivity(Activity.class);
        ShowMessagAllDialog dialog = new ShowMessagAllDialog(activity);
        dialog.showDialog();
        // The text is set after showDialog, and the checks read it back from the views of the
        // dialog already on screen.
        dialog.setShowText("Lost the robot", "Again", "Stop");
        TextView message = (TextView) dialog.findViewById(Utils.getResourceIdByName("R.id.show_message_content"));
        Button ok = (Button) dialog.findViewById(Utils.getResourceIdByName("R.id.show_message_confirm"));
        Button cancel = (Button) dialog.findViewById(Utils.getResourceIdByName("R.id.show_message_cancel"));
        assertEquals("Lost the robot", message.getText().toString());
        assertEquals("Again", ok.getText().toString());
        assertEquals("Stop", cancel.getText().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void resourceNamesResolveAndUnknownNamesGiveZero() {
        // A known layout name gives a nonzero id, and an unknown name gives 0 rather than
        // throwing.
        assertNotEquals(0, Utils.getResourceIdByName("R.layout.activity_c0"));
        assertEquals(0, Utils.getResourceIdByName("R.layout.no_such_layout"));
    }

    @Test
    public void localBroadcastCarriesItsExtras() {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got.add(intent.getStringExtra("ip"));
            }
        }, new IntentFilter("some_action"));
        Bundle extras = new Bundle();
        extras.putString("ip", "127.0.0.2");
        // The receiver is registered with LocalBroadcastManager, so this passes only if
        // sendBroadCast goes through that local manager and keeps the extras.
        ActivityUtils.sendBroadCast(context, "some_action", extras);
        // Local broadcasts are delivered by a handler on the main looper, and idling it runs that
        // delivery before the asserts.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals("127.0.0.2", got.get(0));
    }
}
