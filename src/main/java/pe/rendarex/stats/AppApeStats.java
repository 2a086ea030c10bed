package pe.rendarex.stats;

import java.util.Locale;

/**
 * AppApeStats: the usage-statistics SDK. Its {@link Type}s name the kinds of records it collects.
 */
public class AppApeStats {

    /**
     * A kind of record. {@link #toString()} gives both its path in
     * {@link pe.rendarex.stats.provider.StatsProvider} and its table in
     * {@link pe.rendarex.stats.database.DatabaseHelper}.
     */
    public enum Type {
        DEVICE,
        USER,
        APPLICATIONS,
        UNINSTALLABLE_APPLICATIONS,
        CONNECTIONS,
        USAGE_EVENTS,
        INSTALL_APPLICATIONS,
        UNINSTALL_APPLICATIONS,
        TIME_ZONE,
        ESTIMATED_INSTALL_APPLICATIONS;

        /**
         * @return the lower-case name, e.g. "install_applications".
         */
        @Override
        public String toString() {
            // Locale.US keeps the result the same under every default locale, so table and path
            // names never change. A Turkish locale, for instance, would lower 'I' to a dotless i.
            return name().toLowerCase(Locale.US);
        }
    }
}
