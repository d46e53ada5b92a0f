package com.galtarex.video.clarooh.utilities

import android.app.admin.DeviceAdminReceiver

/** Device admin receiver that WaitingActivity, DownloadActivity and RegisterActivity ask to enable. */
class DemoDeviceAdmin : DeviceAdminReceiver()
