package ch.quanorex.android.iof;

import android.app.Activity;

/**
 * The screen of the tools command iOf://ADT/. It is opened with no extras and nothing says what it
 * shows, so it is the plainest screen that opens.
 */
public class ADTActivity extends Activity {
}
