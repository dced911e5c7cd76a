/*
 * Records each accepted message key once in an on-device SQLite ledger and answers a repeated key
 * as a replay over a Flutter method channel. A "consume" call validates the key and its expiry. It
 * then purges expired rows, checks the size cap and inserts the key in one transaction. The
 * primary key on the key column is what detects a second use.
 */
package io.openim;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

final class WalletReplayGuard implements MethodChannel.MethodCallHandler {
    private final Context context;

    WalletReplayGuard(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (!call.method.equals("consume")) {
            result.notImplemented();
            return;
        }
        String key = call.argument("key");
        Object expiresArgument = call.argument("expiresAt");
        long now = System.currentTimeMillis();
        // Keys must be exactly 64 lowercase hex characters, and the expiry may arrive as Integer
        // or Long because the Flutter codec sends small whole numbers as Integer.
        if (key == null || !key.matches("[a-f0-9]{64}")
            || !(expiresArgument instanceof Long || expiresArgument instanceof Integer)) {
            result.error("invalid_request", null, null);
            return;
        }
        // With now = 1,000,000 ms the accepted deadlines run from 1,000,001 to 1,900,000, and a
        // deadline outside that range is answered as a replay rather than as an invalid request.
        long expiresAt = ((Number) expiresArgument).longValue();
        // Only keys expiring within the next 15 minutes are accepted.
        if (expiresAt <= now || expiresAt > now + 15L * 60L * 1000L) {
            result.error("replayed_message", null, null);
            return;
        }
        File databaseFile = new File(context.getNoBackupFilesDir(), "wallet-replay-v2.sqlite");
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(
            databaseFile.getPath(),
            null,
            SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY,
            db -> {
                // A corrupt ledger surfaces as an exception, which the outer catch answers with
                // storage_unavailable.
                throw new SQLiteException("Replay ledger is corrupt");
            }
        )) {
            // FULL synchronous mode flushes each commit to storage, so a consumed key survives a
            // crash or power loss.
            database.execSQL("PRAGMA synchronous=FULL");
            database.execSQL("CREATE TABLE IF NOT EXISTS consumed (key TEXT PRIMARY KEY NOT NULL, expires_at INTEGER NOT NULL)");
            // Purge, count and insert share one transaction, so if any step throws, endTransaction
            // rolls all of them back, including the purge.
            database.beginTransaction();
            try {
                database.delete("consumed", "expires_at <= ?", new String[]{Long.toString(now)});
                long rows = DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM consumed", null);
                // The count is taken after purging, so the cap covers only unexpired keys, and at
                // 8192 live keys every new key is refused until some expire.
                if (rows >= 8192L) throw new SQLiteException("Replay ledger is full");
                ContentValues values = new ContentValues();
                values.put("key", key);
                values.put("expires_at", expiresAt);
                // A duplicate key violates the primary key and marks a replay.
                database.insertOrThrow("consumed", null, values);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            result.success(true);
        } catch (SQLiteConstraintException error) {
            result.error("replayed_message", null, null);
        } catch (Exception error) {
            result.error("storage_unavailable", null, null);
        }
    }
}
