package com.elvidex.signage;

import android.app.admin.DeviceAdminReceiver;

/**
 * Receiver do admin de dispositivo, usado como componente de Device Owner.
 */
public class AdminReceiver extends DeviceAdminReceiver {}
