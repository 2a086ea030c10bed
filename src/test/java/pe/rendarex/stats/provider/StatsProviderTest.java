package pe.rendarex.stats.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pe.rendarex.stats.AppApeStats;
import pe.rendarex.stats.entity.Account;
import pe.rendarex.stats.manager.AccountManager;
import pe.rendarex.stats.manager.SessionStateManager;

@RunWith(RobolectricTestRunner.class)
public class StatsProviderTest {
    // The authority declared in the manifest.
    private static final Uri BASE = Uri.parse("content://com.tortavio.pdfcreator.appapestats");

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(StatsProvider.class).create();
        resolver = context.getContentResolver();
    }

    private void setActive(boolean active) {
        context.getSharedPreferences(SessionStateManager.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(SessionStateManager.KEY_ACTIVE, active).commit();
    }

    private static ContentValues record(String name) {
        final ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("time", 1000L);
        return values;
    }

    private static int count(Cursor cursor) {
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void insertQueryUpdateDeleteEveryTableWhileActive() {
        setActive(true);
        for (AppApeStats.Type type : AppApeStats.Type.values()) {
            final Uri table = Uri.withAppendedPath(BASE, type.toString());
            final Uri row = resolver.insert(table, record("com.example.a"));
            assertNotNull(type.toString(), row);
            resolver.insert(table, record("com.example.b"));
            assertEquals(2, count(resolver.query(table, null, null, null, null)));

            final Cursor byId = resolver.query(row, new String[]{"name"}, null, null, null);
            assertEquals(1, byId.getCount());
            assertTrue(byId.moveToFirst());
            assertEquals("com.example.a", byId.getString(0));
            byId.close();

            assertEquals(1, resolver.update(row, record("com.example.c"), null, null));
            assertEquals(1, resolver.update(table, record("com.example.d"), "name = ?", new String[]{"com.example.b"}));
            assertEquals(1, resolver.delete(row, null, null));
            assertEquals(1, resolver.delete(table, "name = ?", new String[]{"com.example.d"}));
            assertEquals(0, count(resolver.query(table, null, null, null, null)));
        }
    }

    @Test
    public void accountAndSettingPathsReturnTheirRows() {
        setActive(true);
        AccountManager.setAccount(context, new Account("device-1", "secret", true));

        final Cursor account = resolver.query(Uri.withAppendedPath(BASE, "account"), null, null, null, null);
        assertTrue(account.moveToFirst());
        assertEquals("device-1", account.getString(account.getColumnIndexOrThrow("device_id")));
        assertEquals("secret", account.getString(account.getColumnIndexOrThrow("password")));
        assertEquals(Account.DB_TRUE, account.getInt(account.getColumnIndexOrThrow("is_temporary")));
        account.close();

        final Cursor setting = resolver.query(Uri.withAppendedPath(BASE, "setting"), null, null, null, null);
        assertTrue(setting.moveToFirst());
        assertEquals(Account.DB_TRUE, setting.getInt(setting.getColumnIndexOrThrow("is_active")));
        setting.close();
    }

    @Test
    public void refusesWhileInactive() {
        setActive(false);
        final Uri table = Uri.withAppendedPath(BASE, AppApeStats.Type.DEVICE.toString());
        assertNull(resolver.insert(table, record("model")));
        assertNull(resolver.query(table, null, null, null, null));
        assertEquals(-1, resolver.update(table, record("model"), null, null));
        assertEquals(-1, resolver.delete(table, null, null));
    }
}
