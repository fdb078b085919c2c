// Stand-in for appcompat's AppCompatActivity (served only as an AAR): a plain Activity whose
// support action bar is the framework one.
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class AppCompatActivity extends Activity {
	public ActionBar getSupportActionBar() {
		return getActionBar();
	}
}
