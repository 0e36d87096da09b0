/*
 * Abstract base for the controller that MainActivity forwards its lifecycle, options menu,
 * activity result and back-press callbacks to, so one object can drive the screen's content;
 * subclasses keep the hosting activity in mActivity.
 */
package com.sylavo.app.appaconnect;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

public abstract class FragmentController {
    protected FragmentActivity mActivity;

    public abstract void onCreate(Bundle savedInstanceState, FragmentActivity activity);

    public abstract void onResume(FragmentActivity activity);

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onDestroy();

    public abstract void onSaveInstanceState(Bundle outState);

    public abstract boolean onCreateOptionsMenu(Menu menu);

    public abstract boolean onOptionsItemSelected(@NonNull MenuItem item);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * MainActivity runs the default back handling only when this returns true.
     */
    public abstract boolean onBackPressed();
}
