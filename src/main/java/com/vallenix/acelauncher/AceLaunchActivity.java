/*
 * Unity host activity that forwards its creation, activity results and permission results to
 * CGSdk.
 */
package com.vallenix.acelauncher;

import android.content.Intent;
import android.os.Bundle;

import com.caltanix.sdk.CGSdk;
import com.unity3d.player.UnityPlayerActivity;

public class AceLaunchActivity extends UnityPlayerActivity {

    /**
     * 容器主界面的onCreate方法，这里初始化SDK
     *
     * @param savedInstanceState{Bundle}: Bundle信息
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after Unity's onCreate, so the SDK receives an activity whose Unity player already
        // exists.
        CGSdk.onCreate(AceLaunchActivity.this, savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CGSdk.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The SDK receives permission results before the superclass, which is the reverse of the
        // order used in onActivityResult.
        CGSdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


}
