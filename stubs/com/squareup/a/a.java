// Stand-in for the app's event bus com.squareup.a.a (a ProGuard-renamed Otto Bus), written here:
// the app only takes the one shared instance.
package com.squareup.a;

public class a {

    public static final a a = new a();
}
