/*
 * Checks under Robolectric that the package's launch intent resolves to LoginActivity, and that
 * the activity built from that intent has both a username and a password field.
 */
package com.zalrarex.intellimobile.copicloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void launcherOpensLoginWithUsernameAndPassword() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zalrarex.intellimobile.copicloud");
        // The launch intent is resolved from the manifest's launcher entry, so moving that entry
        // to another activity fails here before any screen is built.
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertNotNull((EditText) activity.findViewById(R.id.username));
        assertNotNull((EditText) activity.findViewById(R.id.password));
    }
}
