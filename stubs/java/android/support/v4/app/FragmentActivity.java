// Stand-in for the old support library's FragmentActivity, which no registry here serves.
// Glide 3.8.0 names it in overloads of Glide.with(...); the app's screens are androidx
// activities, so Glide takes its android.app.Activity path instead.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
