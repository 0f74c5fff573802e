/*
 * Declares an Android Activity subclass that adds no fields or behavior of its own.
 */
package com.valvitra.vision;

import android.app.Activity;

public class CameraActivity extends Activity
{
}
