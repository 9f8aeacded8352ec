/*
 * Declares nothing of its own, so every behaviour comes from AbsWXCallbackActivity.
 */
package com.wq.manage.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
