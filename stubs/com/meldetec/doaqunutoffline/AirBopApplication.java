// Stand-in for the push-registration application base (the AirBop push service is not rebuilt):
// a plain Application.
package com.meldetec.doaqunutoffline;

import android.app.Application;

public class AirBopApplication extends Application {
}
