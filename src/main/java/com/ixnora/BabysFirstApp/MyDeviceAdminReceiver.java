package com.ixnora.BabysFirstApp;

import android.app.admin.DeviceAdminReceiver;

// The device admin receiver that Open and Exit drop with DevicePolicyManager.removeActiveAdmin.
public class MyDeviceAdminReceiver extends DeviceAdminReceiver {
}
