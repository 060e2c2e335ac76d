// Stand-in for the support library's android.support.v7.app.ActionBar (ProGuard-renamed in this
// app), written here: it drives the framework android.app.ActionBar.
//
// Mapping of the renamed members (chosen from the About screen's calls a(); c(false); b(); a(true);
// b(true); a(title)):
//   a()                 -> show()
//   b()                 -> setDisplayShowTitleEnabled(true)
//   c(boolean)          -> setDisplayShowCustomEnabled(boolean)
//   a(boolean)          -> setDisplayHomeAsUpEnabled(boolean)  (Home then reaches
//                          onOptionsItemSelected as android.R.id.home)
//   b(boolean)          -> setHomeButtonEnabled(boolean)
//   a(CharSequence)     -> setTitle(CharSequence)
package android.support.v7.app;

public class ActionBar {

    final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void a() {
        actionBar.show();
    }

    public void b() {
        actionBar.setDisplayShowTitleEnabled(true);
    }

    public void c(boolean showCustom) {
        actionBar.setDisplayShowCustomEnabled(showCustom);
    }

    public void a(boolean homeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public void b(boolean homeButtonEnabled) {
        actionBar.setHomeButtonEnabled(homeButtonEnabled);
    }

    public void a(CharSequence title) {
        actionBar.setTitle(title);
    }
}
