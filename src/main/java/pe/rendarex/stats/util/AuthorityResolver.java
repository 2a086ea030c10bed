package pe.rendarex.stats.util;

import android.content.Context;

/**
 * The authority of {@link pe.rendarex.stats.provider.StatsProvider}. It is made from the
 * package name, so that every app embedding the SDK has its own; the manifest declares the same.
 */
public class AuthorityResolver {
    public static final String AUTHORITY_SUFFIX = ".appapestats";

    public static String resolveAuthority(Context context) {
        // E.g. package "com.example.app" gives "com.example.app.appapestats".
        return context.getPackageName() + AUTHORITY_SUFFIX;
    }
}
