package com.dalmelia.apdemo.braind;

import android.net.Uri;

/**
 * Implemented by the activity that hosts the scan screens.
 */
public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);
}
