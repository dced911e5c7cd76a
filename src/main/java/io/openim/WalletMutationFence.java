/*
 * Serves a Flutter method channel that keeps three tables in a SQLite file in the no-backup
 * directory: a generation counter per account, a ledger of revoked (account, token) pairs, and a
 * set of removed roots. Each call runs on a cached thread pool and is answered on the main looper.
 * Writers are serialized across processes by an exclusive lock on a sibling ".lock" file.
 * "acquire" keeps that lock open under a random lease id until "release", and "remove", "restore"
 * and "reset" must present the id. Callers capture a generation and pass it back later; any bump
 * makes older values fail as session_revoked.
 */
package io.openim;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class WalletMutationFence implements MethodChannel.MethodCallHandler {
  /**
   * Thrown inside invoke and mapped to the session_revoked and wallet_removed error codes.
   */
  private static final class Revoked extends Exception {}
  private static final class Removed extends Exception {}
  private final Context context;
  private final File database;

  /**
   * Polls tryLock every 10 ms for up to 5 seconds. An OverlappingFileLockException, raised when
   * this process already holds the lock, is treated as busy. On timeout or interruption the file
   * is closed before the exception is rethrown.
   */
  private static final class Lease implements AutoCloseable {
    final RandomAccessFile file;
    final FileLock lock;
    Lease(File database) throws Exception {
      file = new RandomAccessFile(database.getPath() + ".lock", "rw");
      long deadline = SystemClock.elapsedRealtime() + 5_000;
      FileLock granted = null;
      try {
        while (granted == null) {
          try {
            granted = file.getChannel().tryLock();
          } catch (OverlappingFileLockException ignored) {
          }
          if (granted == null) {
            if (SystemClock.elapsedRealtime() >= deadline) {
              throw new SQLiteException("Wallet writer is busy");
            }
            Thread.sleep(10);
          }
        }
        lock = granted;
      } catch (Exception error) {
        file.close();
        throw error;
      }
    }
    @Override
    public void close() throws Exception {
      try {
        lock.release();
      } finally {
        file.close();
      }
    }
  }

  /**
   * Maps each lease id to its held lock. It is static, so ids stay valid across handler instances,
   * and concurrent, since worker threads read and write it.
   */
  private static final Map<String, Lease> leases = new ConcurrentHashMap<>();
  /**
   * Accessed only inside synchronized blocks on itself.
   */
  private static final Map<String, Lease> processOwners = new HashMap<>();
  private static final ExecutorService workers = Executors.newCachedThreadPool();

  WalletMutationFence(Context context) {
    this.context = context.getApplicationContext();
    database = new File(context.getNoBackupFilesDir(), "wallet-mutation-fence.sqlite");
  }

  @Override
  public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
    final String method = call.method;
    final Map<String, Object> args = new HashMap<>();
    // Copies the arguments into a plain map before the worker thread takes over; absent arguments
    // become null.
    for (String key : new String[] {"account", "token", "generation", "lease", "roots", "root"}) {
      args.put(key, call.argument(key));
    }
    workers.execute(() -> {
      Object value = null;
      // Any failure other than Revoked or Removed, including invalid input or a busy lock, is
      // answered as storage_unavailable.
      String error = "storage_unavailable";
      try {
        value = invoke(method, args);
        error = null;
      } catch (Removed removed) {
        error = "wallet_removed";
      } catch (Revoked revoked) {
        error = "session_revoked";
      } catch (Exception failure) {
      }
      final Object successValue = value;
      final String errorCode = error;
      // Replies are posted back to the main thread, where Flutter results are answered.
      new Handler(Looper.getMainLooper()).post(() -> {
        if (errorCode == null) result.success(successValue);
        else result.error(errorCode, null, null);
      });
    });
  }

  /**
   * Takes the ".owner" lock once per path and never releases it. A second process using the same
   * path waits 5 seconds on every call and then fails with storage_unavailable.
   */
  private void ensureProcessOwner() throws Exception {
    synchronized (processOwners) {
      if (!processOwners.containsKey(database.getPath())) {
        processOwners.put(
            database.getPath(), new Lease(new File(database.getPath() + ".owner")));
      }
    }
  }

  /**
   * Commits an empty edit of the FlutterSecureStorage preferences synchronously; a false return
   * becomes a storage error.
   */
  private void flushSecureStorage() {
    if (!context
        .getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE)
        .edit()
        .commit()) {
      throw new SQLiteException("Wallet storage could not be persisted");
    }
  }

  private Object invoke(String method, Map<String, Object> args) throws Exception {
    ensureProcessOwner();
    if (method.equals("storageAccess")) return true;
    // The lease is removed from the map before closing, so one id cannot be released twice. The
    // lock is released even if the flush fails, but the caller still gets storage_unavailable.
    if (method.equals("release")) {
      Lease held = leases.remove(args.get("lease"));
      if (held == null) throw new SQLiteException("Missing wallet lease");
      try {
        flushSecureStorage();
      } finally {
        held.close();
      }
      return true;
    }
    // A read-only query: the root fills both identity slots so that it passes validation, and the
    // call is then handled as root-status. As a side effect, an accounts row with generation 0 is
    // created for that value.
    if (method.equals("removed")) {
      String root = (String) args.get("root");
      if (root == null || !root.matches("[a-f0-9]{64}")) {
        throw new SQLiteException("Invalid root");
      }
      args.put("account", root);
      args.put("token", root);
      method = "root-status";
    }
    if (!Arrays.asList(
            "capture", "check", "acquire", "invalidate", "remove", "restore", "reset", "root-status")
        .contains(method)) {
      throw new SQLiteException("Invalid method");
    }
    String account = (String) args.get("account");
    String token = (String) args.get("token");
    if (account == null
        || token == null
        || !account.matches("[a-f0-9]{64}")
        || !token.matches("[a-f0-9]{64}")) {
      throw new SQLiteException("Invalid identity");
    }
    boolean storageCommand =
        method.equals("remove") || method.equals("restore") || method.equals("reset");
    // Storage commands reuse the lease held since acquire. Every other method opens its own, which
    // waits up to 5 seconds while any lease is held, including one held by this process.
    Lease held =
        storageCommand ? leases.get(args.get("lease")) : new Lease(database);
    if (held == null) throw new SQLiteException("Missing lease");
    // A lease taken from an earlier acquire stays open; only a lease opened here is released.
    boolean retainLease = storageCommand;
    try {
      if (method.equals("restore")) {
        // Persist pending secure storage writes before any root is restored.
        flushSecureStorage();
      }
      try (SQLiteDatabase db =
          SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.CREATE_IF_NECESSARY,
              corrupt -> {
                throw new SQLiteException("Wallet fence is corrupt");
              })) {
        db.execSQL("PRAGMA synchronous=FULL");
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS accounts (account TEXT PRIMARY KEY, generation INTEGER NOT NULL)");
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS revoked (account TEXT NOT NULL, token TEXT NOT NULL, PRIMARY KEY(account, token))");
        db.execSQL("CREATE TABLE IF NOT EXISTS removed_roots (root TEXT PRIMARY KEY)");
        Object result;
        String leaseId = null;
        // All reads and writes share one transaction. Anything thrown before
        // setTransactionSuccessful, including Revoked or Removed, rolls back every change made by
        // the call.
        db.beginTransaction();
        try {
          // An account's first appearance creates its row at generation 0.
          db.execSQL("INSERT OR IGNORE INTO accounts VALUES (?, 0)", new Object[] {account});
          long generation =
              DatabaseUtils.longForQuery(
                  db, "SELECT generation FROM accounts WHERE account=?", new String[] {account});
          // Generations stay below Number.MAX_SAFE_INTEGER (2^53 - 1).
          if (generation < 0 || generation >= 9_007_199_254_740_991L) {
            throw new SQLiteException("Invalid generation");
          }
          boolean revoked =
              DatabaseUtils.longForQuery(
                      db,
                      "SELECT COUNT(*) FROM revoked WHERE account=? AND token=?",
                      new String[] {account, token})
                  != 0;
          if (method.equals("root-status")) {
            result = DatabaseUtils.longForQuery(
                    db, "SELECT COUNT(*) FROM removed_roots WHERE root=?", new String[] {account})
                != 0;
          } else if (method.equals("invalidate")) {
            // An already revoked token is a no-op; neither the token ledger nor the account
            // generation grows again.
            if (!revoked) {
              // The ledger is capped at 8,192 rows across all accounts. Once full, new
              // invalidations fail, while tokens that are already revoked still return normally.
              long fenced =
                  DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM revoked", null);
              if (fenced >= 8_192) throw new SQLiteException("Fence ledger full");
              db.execSQL("INSERT INTO revoked VALUES (?, ?)", new Object[] {account, token});
              db.execSQL(
                  "UPDATE accounts SET generation=generation+1 WHERE account=?",
                  new Object[] {account});
            }
            // Example: at generation 4, a fresh token is recorded, the stored value becomes 5 and
            // 5 is returned. Repeating the call finds it revoked and returns 5 again.
            result = revoked ? generation : generation + 1;
          } else {
            if (revoked) throw new Revoked();
            if (method.equals("capture")) {
              result = generation;
            } else {
              // Dart integers arrive as Integer or Long. Example: a caller captured 3, another
              // invalidate raised the generation to 4, and an acquire passing 3 now fails with
              // session_revoked.
              Object expected = args.get("generation");
              if (!(expected instanceof Long || expected instanceof Integer)
                  || ((Number) expected).longValue() != generation) {
                throw new Revoked();
              }
              Object rawRoots = args.get("roots");
              // Absent roots count as an empty list, which check, acquire and reset accept but
              // remove and restore reject.
              List<?> roots = rawRoots instanceof List ? (List<?>) rawRoots : Collections.emptyList();
              if (roots.size() > 2_048) {
                throw new SQLiteException("Invalid roots");
              }
              for (Object raw : roots) {
                if (!(raw instanceof String) || !((String) raw).matches("[a-f0-9]{64}")) {
                  throw new SQLiteException("Invalid root");
                }
              }
              // For "check", this is the whole result once the generation matches and the roots
              // are valid.
              result = true;
              if (method.equals("reset")) {
                db.execSQL(
                    "UPDATE accounts SET generation=generation+1 WHERE account=?", new Object[] {account});
                result = generation + 1;
              }
              if (method.equals("remove") || method.equals("restore")) {
                if (roots.isEmpty()) {
                  throw new SQLiteException("Missing roots");
                }
                for (Object raw : roots) {
                  String root = (String) raw;
                  if (method.equals("remove")) {
                    db.execSQL("INSERT OR IGNORE INTO removed_roots VALUES (?)", new Object[] {root});
                  } else {
                    db.execSQL("DELETE FROM removed_roots WHERE root=?", new Object[] {root});
                  }
                }
                // Bumps the generation once per command, however many roots it changes.
                db.execSQL(
                    "UPDATE accounts SET generation=generation+1 WHERE account=?",
                    new Object[] {account});
                result = generation + 1;
              }
              if (method.equals("acquire")) {
                for (Object raw : roots) {
                  String root = (String) raw;
                  // Acquire fails with wallet_removed if any listed root is marked removed;
                  // otherwise it issues a random lease id.
                  if (DatabaseUtils.longForQuery(
                          db, "SELECT COUNT(*) FROM removed_roots WHERE root=?", new String[] {root})
                      != 0) {
                    throw new Removed();
                  }
                }
                leaseId = UUID.randomUUID().toString();
                result = leaseId;
              }
            }
          }
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
        }
        // The lease is stored only after the transaction has ended, so a failed acquire releases
        // its lock in the outer finally.
        if (leaseId != null) {
          leases.put(leaseId, held);
          retainLease = true;
        }
        return result;
      }
    } finally {
      // Closes the lock unless it belongs to a storage command or a successful acquire.
      if (!retainLease) held.close();
    }
  }
}
