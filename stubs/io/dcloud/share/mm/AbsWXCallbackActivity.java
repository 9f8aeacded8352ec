// Stand-in for the host's WeChat callback screen (a sign-in and share service: not rebuilt here).
package io.dcloud.share.mm;

import android.app.Activity;

public class AbsWXCallbackActivity extends Activity {
}
