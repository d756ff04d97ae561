// Stand-in for the old support library's Fragment, which no registry here serves. Glide 3.8.0
// names it in overloads of Glide.with(...); the app's screens are androidx, so Glide never
// takes that path, but the class must exist for the compiler and the class loader.
package android.support.v4.app;

public class Fragment {
}
