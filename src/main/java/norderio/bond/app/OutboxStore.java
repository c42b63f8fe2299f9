package norderio.bond.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Encrypted on-device outbox: an index file plus one file per draft. */
final class OutboxStore {

  /**
   * missing separates an absent draft file (true) from one that failed to decrypt and was
   * quarantined (false).
   */
  static final class PayloadException extends IOException {
    final boolean missing;
    PayloadException(boolean missing, String message) { super(message); this.missing = missing; }
  }

  static final class Listing {
    final List<JSONObject> rows;
    final int quarantined;
    /** true when a quarantined legacy file is counted as a single entry */
    final boolean quarantinedApprox;
    Listing(List<JSONObject> rows, int quarantined, boolean approx) {
      this.rows = rows; this.quarantined = quarantined; this.quarantinedApprox = approx;
    }
  }

  interface RowEdit {
    /** @return whether the row was changed and must be persisted */
    boolean apply(JSONObject row) throws Exception;
  }

  /** Multi-row edit under the outbox lock; returns whether the rows changed and must be persisted. */
  interface RowsEdit {
    boolean apply(List<JSONObject> rows) throws Exception;
  }

  /** Decryptable contents of one draft file. */
  static final class Draft {
    /**
     * Draft metadata holds no status. Status exists only in the index row.
     */
    final JSONObject meta;        // clientRequestId, createdMs, fields, imgFmt, imgSha, imgBytes
    final byte[] image;           // decrypted image bytes (JPEG), or null for b64raw drafts
    final String rawBase64;       // unreadable legacy image bytes; only in b64raw drafts
    Draft(JSONObject meta, byte[] image, String rawBase64) {
      this.meta = meta; this.image = image; this.rawBase64 = rawBase64;
    }
  }

  /**
   * The clock supplies quarantine timestamps and default createdMs values.
   */
  interface Clock { long now(); }

  /** Index format version; any other version is treated as corrupt. */
  private static final int FORMAT = 2;
  private static final String INDEX = "index";
  private static final String TMP = ".tmp";
  private static final String DRAFT_PREFIX = "d.";
  private static final String BAD_PREFIX = "bad.";

  private final File root;
  private final Vault vault;
  private final FileOps files;
  private final Clock clock;
  private final Object lock;
  /**
   * These are accounts whose readiness pass has completed this session. The set is only touched
   * under the lock.
   */
  private final Set<String> ready = new HashSet<>();

  OutboxStore(File root, Vault vault, FileOps files, Clock clock, Object lock) {
    this.root = root; this.vault = vault; this.files = files; this.clock = clock; this.lock = lock;
  }

  // Keys and AAD labels.

  private static String keyName(String account) { return account + ":outbox"; }
  private static String aadIndex(String account) { return account + ":outbox:index"; }
  private static String aadMeta(String account) { return account + ":outbox:dmeta"; }
  private static String aadPayload(String account, String requestId) {
    return account + ":outbox:draft:" + requestId;
  }

  // Paths.

  File dir(String account) { return new File(root, StoreNames.fileKey(account) + ".outbox.d"); }
  File legacyFile(String account) { return new File(root, StoreNames.fileKey(account) + ".outbox"); }
  File backupFile(String account) { return new File(root, StoreNames.fileKey(account) + ".outbox.migrated"); }
  private File ackFile(String account) { return new File(root, StoreNames.fileKey(account) + ".outbox.qack"); }
  File draftFile(String account, String requestId) {
    return new File(dir(account), DRAFT_PREFIX + StoreNames.fileKey(requestId));
  }

  // ---------------- metadata (index) ----------------

  /** Unfiltered raw rows plus the quarantine backlog (see quarantine accounting). */
  Listing list(String account) throws Exception {
    synchronized (lock) {
      List<JSONObject> rows = rows(account);
      long[] q = quarantineTotals(account);
      // The acknowledged count is subtracted from the live total and clamped at zero. With 3 files
      // now and an ack of 5 (files deleted since), the backlog is 0, not -2.
      long total = Math.max(0, q[0] - readAck(account));
      // The approximate flag is only set when a backlog remains and a quarantined legacy file was
      // among those counted.
      return new Listing(rows, (int) total, total > 0 && q[1] != 0);
    }
  }

  JSONObject meta(String account, String requestId) throws Exception {
    synchronized (lock) {
      for (JSONObject e : rows(account)) {
        if (requestId.equals(e.optString("clientRequestId"))) return e;
      }
      return null;
    }
  }

  void add(String account, String requestId, JSONObject fields, long createdMs,
           String initialStatus, byte[] jpeg) throws Exception {
    synchronized (lock) {
      List<JSONObject> rows = rows(account);
      for (JSONObject e : rows) {
        if (requestId.equals(e.optString("clientRequestId"))) {
          throw new IllegalStateException("Draft already exists");
        }
      }
      // The fields are copied by reparsing, and the index row gets a second copy below, so the
      // draft metadata and the row never share one object.
      JSONObject stored = new JSONObject(fields.toString());
      String sha = StoreNames.sha256Hex(jpeg);
      JSONObject meta = new JSONObject()
          .put("clientRequestId", requestId).put("createdMs", createdMs)
          .put("fields", stored).put("imgFmt", "jpeg").put("imgSha", sha)
          .put("imgBytes", jpeg.length);
      // Draft file first, index second: a crash in between leaves an orphan
      // draft (swept later), never an index row without a file.
      files.mkdirs(dir(account));
      writeDraftFile(account, requestId, meta, jpeg, 0, jpeg.length);
      rows.add(new JSONObject()
          .put("clientRequestId", requestId).put("createdMs", createdMs)
          .put("fields", new JSONObject(fields.toString()))
          .put("status", initialStatus).put("imgSha", sha).put("imgBytes", jpeg.length));
      writeRows(account, rows);
    }
  }

  /** @return whether a row with this id existed */
  boolean update(String account, String requestId, RowEdit edit) throws Exception {
    synchronized (lock) {
      List<JSONObject> rows = rows(account);
      for (JSONObject e : rows) {
        if (requestId.equals(e.optString("clientRequestId"))) {
          if (edit.apply(e)) writeRows(account, rows);
          return true;
        }
      }
      return false;
    }
  }

  /** Persist a mutated row set in one index write; returns whether it was dirty. */
  boolean edit(String account, RowsEdit edit) throws Exception {
    synchronized (lock) {
      List<JSONObject> rows = rows(account);
      boolean dirty = edit.apply(rows);
      if (dirty) writeRows(account, rows);
      return dirty;
    }
  }

  boolean remove(String account, String requestId) throws Exception {
    synchronized (lock) {
      List<JSONObject> rows = rows(account);
      boolean removed = false;
      Iterator<JSONObject> it = rows.iterator();
      while (it.hasNext()) {
        if (requestId.equals(it.next().optString("clientRequestId"))) {
          it.remove(); removed = true;
        }
      }
      // Index first, then file: a crash between the steps orphans a draft,
      // which the opportunistic sweep reclaims.
      if (removed) writeRows(account, rows);
      // The delete runs even when no row matched, so a stray file for this id is also removed.
      files.delete(draftFile(account, requestId));
      return removed;
    }
  }

  // ---------------- draft files ----------------

  /** Reads a whole draft file; a corrupt file is quarantined and reported as unreadable. */
  Draft readDraft(String account, String requestId) throws Exception {
    synchronized (lock) {
      JSONObject meta = meta(account, requestId);
      if (meta == null) return null;
      File f = draftFile(account, requestId);
      if (!f.exists()) throw new PayloadException(true, "Draft photo file is missing");
      byte[] metaBytes, payload;
      try {
        metaBytes = Blob.readMeta(vault, f, keyName(account), aadMeta(account));
        payload = Blob.readPayload(vault, f, keyName(account), aadPayload(account, requestId));
      } catch (Vault.CorruptDataException e) {
        // The corrupt file is renamed away, so the next readDraft for this id finds no file and
        // reports it as missing (missing = true), not as unreadable.
        quarantineFile(f);
        // KeyMissingException propagates unchanged.
        throw new PayloadException(false, "Draft photo file is unreadable");
      }
      JSONObject inner = new JSONObject(new String(metaBytes, StandardCharsets.UTF_8));
      if ("b64raw".equals(inner.optString("imgFmt"))) {
        // A b64raw payload is the original base64 text stored as UTF-8.
        return new Draft(meta, null, new String(payload, StandardCharsets.UTF_8));
      }
      return new Draft(meta, payload, null);
    }
  }

  /** Copy-on-write content replacement: the new file is written complete,
   *  then the index swaps rows, then the old file is deleted. No rollback. */
  void replace(String account, String oldId, String newId, JSONObject fields,
               String newStatus) throws Exception {
    synchronized (lock) {
      Draft old = readDraft(account, oldId);
      // Only JPEG drafts can be replaced. A b64raw draft has no decoded image to copy.
      if (old == null || old.image == null) {
        throw new IllegalStateException("Draft cannot be edited");
      }
      List<JSONObject> rows = rows(account);
      for (JSONObject e : rows) {
        // This also rejects newId equal to oldId, because the old row is still in the list at this
        // point.
        if (newId.equals(e.optString("clientRequestId"))) {
          throw new IllegalStateException("New draft id already exists");
        }
      }
      // createdMs carries over from the old draft, so the replacement keeps its place in creation
      // order. It is 0 if absent.
      long createdMs = old.meta.optLong("createdMs");
      String sha = StoreNames.sha256Hex(old.image);
      JSONObject meta = new JSONObject()
          .put("clientRequestId", newId).put("createdMs", createdMs)
          .put("fields", new JSONObject(fields.toString()))
          .put("imgFmt", "jpeg").put("imgSha", sha).put("imgBytes", old.image.length);
      // The new file is complete before the index changes. A crash before writeRows leaves the old
      // row valid and the new file an orphan for the sweep.
      writeDraftFile(account, newId, meta, old.image, 0, old.image.length);
      JSONObject row = new JSONObject()
          .put("clientRequestId", newId).put("createdMs", createdMs)
          .put("fields", new JSONObject(fields.toString()))
          .put("status", newStatus).put("imgSha", sha).put("imgBytes", old.image.length);
      Iterator<JSONObject> it = rows.iterator();
      while (it.hasNext()) {
        if (oldId.equals(it.next().optString("clientRequestId"))) it.remove();
      }
      rows.add(row);
      writeRows(account, rows);
      files.delete(draftFile(account, oldId));
    }
  }

  // ---------------- quarantine ----------------

  /** Mark every current quarantine file as seen (durably). */
  void acknowledgeQuarantine(String account) throws Exception {
    synchronized (lock) {
      ensureReady(account);
      // The ack stores the current total. list() subtracts it, so only files quarantined
      // afterwards show up as backlog.
      long total = quarantineTotals(account)[0];
      files.writeDurable(ackFile(account), Long.toString(total).getBytes(StandardCharsets.US_ASCII));
    }
  }

  // ---------------- index codec / readiness ----------------

  private List<JSONObject> rows(String account) throws Exception {
    // Readiness is cached per account. If the index breaks after that, dropping the account from
    // ready forces one more heal pass (rebuild or quarantine) before the second read. A second
    // failure propagates.
    ensureReady(account);
    try {
      return readRowsOrEmpty(account);
    } catch (Vault.KeyMissingException | Vault.CorruptDataException early) {
      // Re-run the readiness pass once, then read again.
      ready.remove(account);
      ensureReady(account);
      return readRowsOrEmpty(account);
    }
  }

  private List<JSONObject> readRowsOrEmpty(String account) throws Exception {
    File idx = new File(dir(account), INDEX);
    // A missing index means an empty outbox, not an error.
    if (!idx.exists()) return new ArrayList<>();
    return readRows(account);
  }

  private List<JSONObject> readRows(String account) throws Exception {
    byte[] plain = vault.open(keyName(account), aadIndex(account), readAll(new File(dir(account), INDEX)));
    try {
      JSONObject v = new JSONObject(new String(plain, StandardCharsets.UTF_8));
      // A missing "v" reads as 0 and is rejected like any other version. This sends ensureReady
      // down the rebuild path.
      if (v.optInt("v", 0) != FORMAT) throw new Vault.CorruptDataException("Unsupported outbox index version");
      JSONArray a = v.getJSONArray("rows");
      List<JSONObject> out = new ArrayList<>(a.length());
      for (int k = 0; k < a.length(); k++) out.add(a.getJSONObject(k));
      return out;
    } catch (JSONException e) {
      // Malformed JSON is reported as corrupt data so callers treat it like a failed decryption.
      throw new Vault.CorruptDataException("Outbox index is malformed", e);
    }
  }

  private void writeRows(String account, List<JSONObject> rows) throws Exception {
    JSONArray a = new JSONArray();
    for (JSONObject r : rows) a.put(r);
    byte[] plain = new JSONObject().put("v", FORMAT).put("rows", a)
        .toString().getBytes(StandardCharsets.UTF_8);
    files.writeDurable(new File(dir(account), INDEX), vault.seal(keyName(account), aadIndex(account), plain));
  }

  private void writeDraftFile(String account, String requestId, JSONObject meta,
                              byte[] payload, int payloadOff, int payloadLen) throws Exception {
    Blob.write(files, vault, draftFile(account, requestId),
        keyName(account), aadMeta(account), aadPayload(account, requestId),
        meta.toString().getBytes(StandardCharsets.UTF_8), payload, payloadOff, payloadLen);
  }

  // ---------------- open / migrate / self-heal ----------------

  private void ensureReady(String account) throws Exception {
    synchronized (lock) {
      if (ready.contains(account)) return;
      // Temps are removed first so that neither rebuild nor sweep sees partial writes.
      deleteStaleTemps(account);

      // Only the index file is tested. A directory without an index goes straight to migration or
      // an empty list.
      boolean haveDir = new File(dir(account), INDEX).exists();
      List<JSONObject> rows = null;
      if (haveDir) {
        try {
          rows = readRows(account);
        } catch (Vault.KeyMissingException e) {
          // Quarantine the unreadable directory whole; fresh drafts start a new one.
          quarantineDirectory(account);
        } catch (Vault.CorruptDataException e) {
          try {
            // Rebuilding reads each draft's metadata, which can hit the same missing key.
            rows = rebuildIndex(account);
          } catch (Vault.KeyMissingException ke) {
            quarantineDirectory(account);
          }
        }
      }
      boolean migrate = legacyFile(account).exists();
      if (migrate) {
        if (rows == null) rows = new ArrayList<>();
        rows = migrateLegacy(account, rows);   // throws => the legacy file stays in place
      }
      if (rows == null) rows = new ArrayList<>();

      // Backup housekeeping is best-effort and must not block the outbox opening.
      try {
        // The backup is never retired in the same open that created it. It survives at least until
        // the next open.
        if (!migrate) retireBackup(account, rows);
        sweepOrphans(account, rows);
      } catch (Exception ignored) {
        // The backup and orphans are left for a later open.
      }
      // Readiness is recorded only after success. A throwing migration leaves the account unready,
      // so the next call retries the whole pass.
      ready.add(account);
    }
  }

  private void deleteStaleTemps(String account) {
    String[] names = dir(account).list();
    if (names != null) {
      for (String n : names) {
        if (n.endsWith(TMP)) files.delete(new File(dir(account), n));
      }
    }
    // Also this account's stale temps in the root.
    files.delete(new File(root, StoreNames.fileKey(account) + ".outbox" + TMP));
    files.delete(new File(root, StoreNames.fileKey(account) + ".outbox.qack" + TMP));
  }

  /** Rebuild the index from its still-decryptable draft files, then persist it.
   *  Undecryptable draft files are quarantined. */
  private List<JSONObject> rebuildIndex(String account) throws Exception {
    List<JSONObject> rows = new ArrayList<>();
    File[] entries = dir(account).listFiles();
    if (entries != null) {
      // Name order makes the rebuild deterministic. The later sort by createdMs is stable, so
      // drafts with equal createdMs stay in file-name order.
      Arrays.sort(entries, new Comparator<File>() {
        @Override public int compare(File a, File b) { return a.getName().compareTo(b.getName()); }
      });
      for (File f : entries) {
        String name = f.getName();
        if (!name.startsWith(DRAFT_PREFIX) || name.endsWith(TMP)) continue;
        try {
          byte[] metaBytes = Blob.readMeta(vault, f, keyName(account), aadMeta(account));
          JSONObject m = new JSONObject(new String(metaBytes, StandardCharsets.UTF_8));
          String requestId = m.getString("clientRequestId");
          // A file whose inner id does not match its own name is treated as corrupt and
          // quarantined, so two files cannot claim one id.
          if (!name.equals(DRAFT_PREFIX + StoreNames.fileKey(requestId))) {
            throw new Vault.CorruptDataException("Draft file name mismatch");
          }
          JSONObject row = new JSONObject()
              .put("clientRequestId", requestId)
              .put("createdMs", m.optLong("createdMs"))
              .put("fields", m.optJSONObject("fields") != null ? m.getJSONObject("fields") : new JSONObject())
              .put("status", "pending");
          if (m.has("imgSha")) row.put("imgSha", m.getString("imgSha"));
          if (m.has("imgBytes")) row.put("imgBytes", m.getInt("imgBytes"));
          rows.add(row);
        } catch (Vault.CorruptDataException | JSONException e) {
          quarantineFile(f);
        }
      }
    }
    // Order the rebuilt rows by creation time.
    Collections.sort(rows, new Comparator<JSONObject>() {
      @Override public int compare(JSONObject a, JSONObject b) {
        return Long.compare(a.optLong("createdMs"), b.optLong("createdMs"));
      }
    });
    writeRows(account, rows);
    return rows;
  }

  /** Migrate the legacy file into per-draft files, verify them, then retire it
   *  to the backup path, or to quarantine if it held bad rows. Throws before
   *  retiring it if verification fails. */
  private List<JSONObject> migrateLegacy(String account, List<JSONObject> existingRows) throws Exception {
    File legacy = legacyFile(account);
    byte[] blob;
    try {
      // The legacy file uses the key name itself as its AAD label.
      blob = vault.open(keyName(account), keyName(account), readAll(legacy));
    } catch (Vault.KeyMissingException e) {
      // An unreadable legacy file is quarantined; the existing rows stay.
      quarantineLegacy(account); return existingRows;
    } catch (Vault.CorruptDataException e) {
      quarantineLegacy(account); return existingRows;
    }
    files.mkdirs(dir(account));

    Set<String> haveIds = new HashSet<>();
    for (JSONObject r : existingRows) haveIds.add(r.optString("clientRequestId"));
    List<JSONObject> rows = new ArrayList<>(existingRows);
    List<String[]> verify = new ArrayList<>();   // requestId, sha to confirm after writing
    boolean bad = false, wrote = false;
    try {
      JsonArraySplitter s = new JsonArraySplitter(blob);
      while (s.hasNext()) {
        JSONObject e;
        // A row that fails to parse is skipped, but it marks the source for quarantine instead of
        // backup.
        try { e = new JSONObject(s.next()); }
        catch (JSONException unparsable) { bad = true; continue; }
        String requestId = e.optString("clientRequestId", "");
        if (requestId.isEmpty()) { bad = true; continue; }   // unusable row => source is quarantined
        // A null or absent image is treated as empty base64.
        String b64 = (e.has("imageBase64") && !e.isNull("imageBase64"))
            ? e.optString("imageBase64", "") : "";
        byte[] jpeg = null;
        try {
          byte[] dec = B64.decode(b64);
          // Empty decoded bytes count as no image, which leads to a b64raw placeholder with failed
          // status.
          if (dec.length != 0) jpeg = dec;
        } catch (IllegalArgumentException ignored) {
          // Unreadable base64 degrades this one draft (placeholder file).
        }
        // A re-run after a crash between writing drafts and retiring the legacy file lands here.
        // Existing rows are kept, and a draft is rewritten only when its payload no longer
        // decrypts.
        if (haveIds.contains(requestId)) {
          // Already migrated on an earlier open: only rewrite a draft whose
          // file can no longer be read.
          if (jpeg != null && tryReadPayload(account, requestId) == null) {
            String sha = StoreNames.sha256Hex(jpeg);
            writeDraftFile(account, requestId, draftMeta(e, requestId, "jpeg", sha, jpeg.length),
                jpeg, 0, jpeg.length);
            verify.add(new String[]{requestId, sha});
          }
          continue;
        }
        JSONObject row = new JSONObject();
        Iterator<String> keys = e.keys();
        while (keys.hasNext()) {
          String k = keys.next();
          if ("imageBase64".equals(k)) continue;
          // The image and account id are not copied into the index row. The image lives only in
          // the draft file.
          if ("accountId".equals(k)) continue;
          row.put(k, e.get(k));
        }
        if (!row.has("fields") || row.isNull("fields")) row.put("fields", new JSONObject());
        // Missing createdMs defaults to the current clock time.
        if (!row.has("createdMs")) row.put("createdMs", clock.now());
        if (!row.has("status") || row.optString("status").isEmpty()) row.put("status", "pending");

        String sha;
        if (jpeg != null) {
          sha = StoreNames.sha256Hex(jpeg);
          writeDraftFile(account, requestId, draftMeta(e, requestId, "jpeg", sha, jpeg.length),
              jpeg, 0, jpeg.length);
          row.put("imgSha", sha).put("imgBytes", jpeg.length);
        } else {
          byte[] raw = b64.getBytes(StandardCharsets.UTF_8);   // undecodable legacy bytes kept as-is
          sha = StoreNames.sha256Hex(raw);
          writeDraftFile(account, requestId, draftMeta(e, requestId, "b64raw", sha, raw.length),
              raw, 0, raw.length);
          // A draft without a decodable image is marked failed so it is not sent as pending.
          row.put("status", "failed").put("error", "image_unreadable");
        }
        verify.add(new String[]{requestId, sha});
        rows.add(row);
        haveIds.add(requestId);
        wrote = true;
      }
    } catch (IllegalArgumentException malformed) {
      // A broken legacy array ends the migration here; the source is quarantined.
      bad = true;
    }
    // Verify everything before declaring the migration complete.
    for (String[] v : verify) {
      byte[] p = tryReadPayload(account, v[0]);
      if (p == null || !v[1].equals(StoreNames.sha256Hex(p))) {
        throw new IOException("Outbox migration verification failed; the legacy outbox was kept untouched");
      }
    }
    // The index is written when rows were added or none exists yet, so a legacy file with no
    // usable rows still leaves an empty index behind.
    if (wrote || !new File(dir(account), INDEX).exists()) {
      writeRows(account, rows);
      // Verify the index contents before declaring the migration complete.
      if (readRows(account).size() != rows.size()) {
        throw new IOException("Outbox migration index verification failed");
      }
    }
    // Only an intact legacy payload may be retired to the plain-moved backup;
    // a source holding corrupt rows is quarantined instead.
    files.renameDurable(legacy, bad ? uniqueQuarantine(account, ".blob") : backupFile(account));
    return rows;
  }

  private JSONObject draftMeta(JSONObject e, String requestId, String imgFmt, String sha, int imgBytes) throws Exception {
    JSONObject f = e.optJSONObject("fields");
    return new JSONObject()
        .put("clientRequestId", requestId)
        .put("createdMs", e.optLong("createdMs", clock.now()))
        .put("fields", f != null ? new JSONObject(f.toString()) : new JSONObject())
        .put("imgFmt", imgFmt).put("imgSha", sha).put("imgBytes", imgBytes);
  }

  private byte[] tryReadPayload(String account, String requestId) throws Exception {
    File f = draftFile(account, requestId);
    if (!f.exists()) return null;
    try {
      return Blob.readPayload(vault, f, keyName(account), aadPayload(account, requestId));
    } catch (Vault.CorruptDataException e) {
      return null;
    } catch (FileNotFoundException e) {
      // Removed after the exists() check; treat it like any other unreadable file.
      return null;
    }
  }

  /** Delete the legacy backup once every referenced draft still has a
   *  metadata-readable file (the recovery source is then dispensable). */
  private void retireBackup(String account, List<JSONObject> rows) throws Exception {
    File b = backupFile(account);
    if (!b.exists()) return;
    for (JSONObject r : rows) {
      File f = draftFile(account, r.optString("clientRequestId"));
      // A missing draft file keeps the backup as the recovery source.
      if (!f.exists()) return;
      try {
        Blob.readMeta(vault, f, keyName(account), aadMeta(account));
      } catch (Vault.CorruptDataException e) {
        // A KeyMissingException escapes here and is swallowed by ensureReady, which keeps the
        // backup.
        return;   // an unreadable draft file may still need the source
      }
    }
    files.delete(b);
  }

  /** Drop draft files no indexed row references (crash leftovers). Callers
   *  must already hold the outbox lock, as ensureReady() does. */
  private void sweepOrphans(String account, List<JSONObject> rows) {
    Set<String> keep = new HashSet<>();
    for (JSONObject r : rows) {
      // Only names for indexed ids are kept. Quarantined "bad." files and ".tmp" files never match
      // the draft prefix test below, so the sweep leaves them in place.
      keep.add(DRAFT_PREFIX + StoreNames.fileKey(r.optString("clientRequestId")));
    }
    String[] names = dir(account).list();
    if (names != null) {
      for (String n : names) {
        if (n.startsWith(DRAFT_PREFIX) && !n.endsWith(TMP) && !keep.contains(n)) {
          files.delete(new File(dir(account), n));
        }
      }
    }
  }

  // ---------------- quarantine mechanics ----------------

  private File uniqueQuarantine(String account, String suffix) {
    // Quarantine names carry the clock time. Collisions get "-1", "-2" and so on before the
    // suffix.
    String base = StoreNames.fileKey(account) + ".outbox.q." + clock.now();
    File f = new File(root, base + suffix);
    int i = 1;
    while (f.exists()) f = new File(root, base + "-" + i++ + suffix);
    return f;
  }

  private void quarantineDirectory(String account) throws IOException {
    files.renameDurable(dir(account), uniqueQuarantine(account, ""));
  }

  private void quarantineLegacy(String account) throws IOException {
    files.renameDurable(legacyFile(account), uniqueQuarantine(account, ".blob"));
  }

  private void quarantineFile(File f) throws IOException {
    // Timestamped, unique name beside the original file.
    File b = new File(f.getParentFile(), BAD_PREFIX + f.getName() + "." + clock.now());
    int i = 1;
    while (b.exists()) b = new File(f.getParentFile(), BAD_PREFIX + f.getName() + "." + clock.now() + "-" + i++);
    files.renameDurable(f, b);
  }

  /** { total quarantine files for the account, whether a quarantined legacy file was counted }. */
  private long[] quarantineTotals(String account) {
    long total = 0; boolean unlisted = false;
    String safeQ = StoreNames.fileKey(account) + ".outbox.q.";
    String[] rootNames = root.list();
    if (rootNames != null) {
      for (String n : rootNames) {
        // Names ending in ".tmp" are in-flight renames, not finished quarantine entries.
        if (!n.startsWith(safeQ) || n.endsWith(TMP)) continue;
        File f = new File(root, n);
        if (f.isDirectory()) {
          String[] children = f.list();
          if (children != null) {
            // A quarantined directory counts one entry per draft file inside it.
            for (String c : children) if (c.startsWith(DRAFT_PREFIX) && !c.endsWith(TMP)) total++;
          }
        } else {
          // A quarantined legacy file counts as one entry; its drafts are not listed.
          total++; unlisted = true;
        }
      }
    }
    String[] badNames = dir(account).list();
    // Individually quarantined draft files in the live directory also count.
    if (badNames != null) for (String n : badNames) if (n.startsWith(BAD_PREFIX)) total++;
    return new long[]{total, unlisted ? 1 : 0};
  }

  private long readAck(String account) {
    File f = ackFile(account);
    if (!f.exists()) return 0;
    try {
      return Long.parseLong(new String(readAll(f), StandardCharsets.US_ASCII).trim());
    } catch (Exception e) {
      // An unparsable ack counts as zero, so the whole backlog shows again.
      return 0;
    }
  }

  /** Reads the whole file; fails if it is too large or shrinks while reading. */
  static byte[] readAll(File f) throws IOException {
    try (FileInputStream in = new FileInputStream(f)) {
      long size = f.length();
      // A single Java array cannot hold more than Integer.MAX_VALUE bytes.
      if (size > Integer.MAX_VALUE) throw new IOException("File too large");
      byte[] out = new byte[(int) size];
      int read = 0;
      while (read < out.length) {
        int n = in.read(out, read, out.length - read);
        // Only the length seen at open is read. Bytes appended later are ignored.
        if (n < 0) throw new IOException("File shrank while reading");
        read += n;
      }
      return out;
    }
  }
}
