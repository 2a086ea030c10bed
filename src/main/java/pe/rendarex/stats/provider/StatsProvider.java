package pe.rendarex.stats.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import pe.rendarex.stats.AppApeStats;
import pe.rendarex.stats.database.DatabaseHelper;
import pe.rendarex.stats.entity.Account;
import pe.rendarex.stats.entity.SessionState;
import pe.rendarex.stats.manager.AccountManager;
import pe.rendarex.stats.manager.SessionStateManager;
import pe.rendarex.stats.util.AuthorityResolver;
import pe.rendarex.stats.util.Logger;

public class StatsProvider extends ContentProvider {
    public static final String ACCOUNT_PATH = "account";
    public static final String SETTING_PATH = "setting";

    public static final int CODE_DEVICE_ID = 100;
    public static final int CODE_DEVICE = 110;
    public static final int CODE_USER_ID = 200;
    public static final int CODE_USER = 210;
    public static final int CODE_APPLICATIONS_ID = 300;
    public static final int CODE_APPLICATIONS = 310;
    public static final int CODE_UNINSTALLABLE_APPLICATIONS_ID = 400;
    public static final int CODE_UNINSTALLABLE_APPLICATIONS = 410;
    public static final int CODE_CONNECTIONS_ID = 1100;
    public static final int CODE_CONNECTIONS = 1110;
    public static final int CODE_USAGE_EVENTS_ID = 1300;
    public static final int CODE_USAGE_EVENTS = 1310;
    public static final int CODE_INSTALL_APPLICATIONS_ID = 10100;
    public static final int CODE_INSTALL_APPLICATIONS = 10110;
    public static final int CODE_UNINSTALL_APPLICATIONS_ID = 10200;
    public static final int CODE_UNINSTALL_APPLICATIONS = 10210;
    public static final int CODE_TIME_ZONE_ID = 10300;
    public static final int CODE_TIME_ZONE = 10310;
    public static final int CODE_ACCOUNT = 10400;
    public static final int CODE_SETTING = 10500;
    public static final int CODE_ESTIMATED_INSTALL_APPLICATIONS_ID = 10600;
    public static final int CODE_ESTIMATED_INSTALL_APPLICATIONS = 10610;

    public UriMatcher mUriMatcher;
    public DatabaseHelper mOpenHelper;

    /**
     * Does activation status allow to access data?
     *
     * @return true if accessing data is permitted.
     */
    private boolean accessGranted() {
        final Context context = getContext();
        SessionStateManager.initialize();
        final SessionState sessionState = SessionStateManager.getSessionState(context);
        if (sessionState == null || !sessionState.isActive()) {
            Logger.log("[StatsProvider] Not activated.");
            return false;
        }
        return true;
    }

    /**
     * @param uri to parse
     * @return table name
     */
    private String parseTable(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!accessGranted()) {
            return -1;
        }

        switch (mUriMatcher.match(uri)) {
            case CODE_DEVICE:
            case CODE_USER:
            case CODE_APPLICATIONS:
            case CODE_UNINSTALLABLE_APPLICATIONS:
            case CODE_CONNECTIONS:
            case CODE_USAGE_EVENTS:
            case CODE_INSTALL_APPLICATIONS:
            case CODE_UNINSTALL_APPLICATIONS:
            case CODE_TIME_ZONE:
            case CODE_ESTIMATED_INSTALL_APPLICATIONS:
                break;
            case CODE_DEVICE_ID:
            case CODE_USER_ID:
            case CODE_APPLICATIONS_ID:
            case CODE_UNINSTALLABLE_APPLICATIONS_ID:
            case CODE_CONNECTIONS_ID:
            case CODE_USAGE_EVENTS_ID:
            case CODE_INSTALL_APPLICATIONS_ID:
            case CODE_UNINSTALL_APPLICATIONS_ID:
            case CODE_TIME_ZONE_ID:
            case CODE_ESTIMATED_INSTALL_APPLICATIONS_ID:
                final long id = ContentUris.parseId(uri);
                selection = "_id = ?";
                selectionArgs = new String[]{String.valueOf(id)};
                break;
            default:
                return -1;
        }
        final SQLiteDatabase database = mOpenHelper.getWritableDatabase();
        try {
            return database.delete(parseTable(uri), selection, selectionArgs);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!accessGranted()) {
            return null;
        }

        switch (mUriMatcher.match(uri)) {
            case CODE_DEVICE:
            case CODE_USER:
            case CODE_APPLICATIONS:
            case CODE_UNINSTALLABLE_APPLICATIONS:
            case CODE_CONNECTIONS:
            case CODE_USAGE_EVENTS:
            case CODE_INSTALL_APPLICATIONS:
            case CODE_UNINSTALL_APPLICATIONS:
            case CODE_TIME_ZONE:
            case CODE_ESTIMATED_INSTALL_APPLICATIONS:
                final SQLiteDatabase database = mOpenHelper.getWritableDatabase();
                try {
                    final long rowId = database.insertOrThrow(parseTable(uri), null, values);
                    if (rowId >= 0) {
                        return ContentUris.withAppendedId(uri, rowId);
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
                return null;
            default:
                return null;
        }
    }

    @Override
    public boolean onCreate() {
        final String authority = AuthorityResolver.resolveAuthority(getContext());

        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(authority, AppApeStats.Type.DEVICE.toString() + "/#", CODE_DEVICE_ID);
        mUriMatcher.addURI(authority, AppApeStats.Type.DEVICE.toString(), CODE_DEVICE);
        mUriMatcher.addURI(authority, AppApeStats.Type.USER.toString() + "/#", CODE_USER_ID);
        mUriMatcher.addURI(authority, AppApeStats.Type.USER.toString(), CODE_USER);
        mUriMatcher.addURI(authority, AppApeStats.Type.APPLICATIONS.toString() + "/#", CODE_APPLICATIONS_ID);
        mUriMatcher.addURI(authority, AppApeStats.Type.APPLICATIONS.toString(), CODE_APPLICATIONS);
        mUriMatcher.addURI(authority, AppApeStats.Type.UNINSTALLABLE_APPLICATIONS.toString() + "/#", CODE_UNINSTALLABLE_APPLICATIONS_ID);
        mUriMatcher.addURI(authority, AppApeStats.Type.UNINSTALLABLE_APPLICATIONS.toString(), CODE_UNINSTALLABLE_APPLICATIONS);
        mUriMatcher.addURI(authority, AppApeStats.Type.CONNECTIONS.toString() + "/#", CODE_CONNECTIONS_ID);
        mUriMatcher.addURI(authority, AppApeStats.Type.CONNECTIONS.toString(), CODE_CONNECTIONS);
        mUriMatcher.addURI(authority, AppApeStats.Type.USAGE_EVENTS.toString() + "/#", CODE_USAGE_EVENTS_ID);
        mUriMatcher.addURI(authority, AppApeStats.Type.USAGE_EVENTS.toString(), CODE_USAGE_EVENTS);
        mUriMatcher.addURI(authority, AppApeStats.Type.INSTALL_APPLICATIONS.toString() + "/#", CODE_INSTALL_APPLICATIONS_ID);
        mUriMatcher.addURI(authority, AppApeStats.Type.INSTALL_APPLICATIONS.toString(), CODE_INSTALL_APPLICATIONS);
        mUriMatcher.addURI(authority, AppApeStats.Type.UNINSTALL_APPLICATIONS.toString() + "/#", CODE_UNINSTALL_APPLICATIONS_ID);
        mUriMatcher.addURI(authority, AppApeStats.Type.UNINSTALL_APPLICATIONS.toString(), CODE_UNINSTALL_APPLICATIONS);
        mUriMatcher.addURI(authority, AppApeStats.Type.TIME_ZONE.toString() + "/#", CODE_TIME_ZONE_ID);
        mUriMatcher.addURI(authority, AppApeStats.Type.TIME_ZONE.toString(), CODE_TIME_ZONE);
        mUriMatcher.addURI(authority, ACCOUNT_PATH, CODE_ACCOUNT);
        mUriMatcher.addURI(authority, SETTING_PATH, CODE_SETTING);
        mUriMatcher.addURI(authority, AppApeStats.Type.ESTIMATED_INSTALL_APPLICATIONS.toString() + "/#", CODE_ESTIMATED_INSTALL_APPLICATIONS_ID);
        mUriMatcher.addURI(authority, AppApeStats.Type.ESTIMATED_INSTALL_APPLICATIONS.toString(), CODE_ESTIMATED_INSTALL_APPLICATIONS);
        mOpenHelper = DatabaseHelper.create(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!accessGranted()) {
            return null;
        }

        switch (mUriMatcher.match(uri)) {
            case CODE_DEVICE:
            case CODE_USER:
            case CODE_APPLICATIONS:
            case CODE_UNINSTALLABLE_APPLICATIONS:
            case CODE_CONNECTIONS:
            case CODE_USAGE_EVENTS:
            case CODE_INSTALL_APPLICATIONS:
            case CODE_UNINSTALL_APPLICATIONS:
            case CODE_TIME_ZONE:
            case CODE_ESTIMATED_INSTALL_APPLICATIONS:
                break;
            case CODE_DEVICE_ID:
            case CODE_USER_ID:
            case CODE_APPLICATIONS_ID:
            case CODE_UNINSTALLABLE_APPLICATIONS_ID:
            case CODE_CONNECTIONS_ID:
            case CODE_USAGE_EVENTS_ID:
            case CODE_INSTALL_APPLICATIONS_ID:
            case CODE_UNINSTALL_APPLICATIONS_ID:
            case CODE_TIME_ZONE_ID:
            case CODE_ESTIMATED_INSTALL_APPLICATIONS_ID:
                final long id = ContentUris.parseId(uri);
                selection = "_id = ?";
                selectionArgs = new String[]{String.valueOf(id)};
                break;
            case CODE_ACCOUNT:
                AccountManager.initialize();
                Account account = AccountManager.getAccount(getContext());
                if (account == null) {
                    return null;
                }

                MatrixCursor cursor = new MatrixCursor(new String[]{
                        "device_id",
                        "password",
                        "is_temporary"
                });
                cursor.addRow(new Object[]{
                        account.deviceId,
                        account.password,
                        account.temporary ? Account.DB_TRUE : Account.DB_FALSE
                });
                return cursor;
            case CODE_SETTING:
                SessionStateManager.initialize();
                final SessionState sessionState = SessionStateManager.getSessionState(getContext());
                if (sessionState == null) {
                    return null;
                }
                return sessionState.toCursor();
            default:
                return null;
        }

        final SQLiteDatabase database = mOpenHelper.getReadableDatabase();
        try {
            return database.query(
                    parseTable(uri),
                    projection,
                    selection,
                    selectionArgs,
                    null, // groupBy
                    null, // having
                    sortOrder
            );
        } catch (SQLiteException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!accessGranted()) {
            return -1;
        }

        switch (mUriMatcher.match(uri)) {
            case CODE_DEVICE:
            case CODE_USER:
            case CODE_APPLICATIONS:
            case CODE_UNINSTALLABLE_APPLICATIONS:
            case CODE_CONNECTIONS:
            case CODE_USAGE_EVENTS:
            case CODE_INSTALL_APPLICATIONS:
            case CODE_UNINSTALL_APPLICATIONS:
            case CODE_TIME_ZONE:
            case CODE_ESTIMATED_INSTALL_APPLICATIONS:
                break;
            case CODE_DEVICE_ID:
            case CODE_USER_ID:
            case CODE_APPLICATIONS_ID:
            case CODE_UNINSTALLABLE_APPLICATIONS_ID:
            case CODE_CONNECTIONS_ID:
            case CODE_USAGE_EVENTS_ID:
            case CODE_INSTALL_APPLICATIONS_ID:
            case CODE_UNINSTALL_APPLICATIONS_ID:
            case CODE_TIME_ZONE_ID:
            case CODE_ESTIMATED_INSTALL_APPLICATIONS_ID:
                final long id = ContentUris.parseId(uri);
                selection = "_id = ?";
                selectionArgs = new String[]{String.valueOf(id)};
                break;
            default:
                return -1;
        }

        final SQLiteDatabase database = mOpenHelper.getWritableDatabase();
        try {
            return database.update(
                    parseTable(uri),
                    values,
                    selection,
                    selectionArgs
            );
        } catch (SQLiteException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
