/*
 * Starts SelectorActivity as soon as it is created and stays on the back stack, since nothing here
 * calls finish.
 */
package dev.privinia.fusioncore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved instance state is deliberately not restored.
        super.onCreate(null);
        startActivity(new Intent(this, SelectorActivity.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
