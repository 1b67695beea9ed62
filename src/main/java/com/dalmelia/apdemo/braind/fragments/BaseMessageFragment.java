/*
 * Gives the end screens one shared view. Each subclass passes a string resource name to the
 * constructor, and onCreateView inflates a common message layout, sets that text and wires Close
 * to finish the activity.
 */
package com.dalmelia.apdemo.braind.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmelia.apdemo.util.Utils;

/**
 * A screen that ends a path: a message and Close, which closes the scan screen (Back is
 * swallowed there).
 */
abstract class BaseMessageFragment extends Fragment {

    /**
     * A resource name such as R.string.upgrade_failed, resolved to an id only when the view is
     * created.
     */
    private String messageName;

    BaseMessageFragment(String messageName) {
        this.messageName = messageName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Utils.getResourceIdByName("R.layout.braind_message_layout"), container, false);
        ((TextView) view.findViewById(Utils.getResourceIdByName("R.id.message_text"))).setText(Utils.getResourceIdByName(messageName));
        view.findViewById(Utils.getResourceIdByName("R.id.btn_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing the activity leaves the whole flow, not just this screen.
                getActivity().finish();
            }
        });
        return view;
    }
}
