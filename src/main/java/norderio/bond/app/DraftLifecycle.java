/*
 * Removes drafts together with their photos and drops a replaced photo once its successor exists.
 * Photo deletion failures are swallowed, so only the store's result is reported. sameFields
 * compares two capture records over CaptureFields.NAMES.
 */
package norderio.bond.app;

import org.json.JSONObject;

final class DraftLifecycle {
    private DraftLifecycle() {}

    static boolean remove(
        OutboxStore store,
        PhotoArchive archive,
        String owner,
        String draftId
    ) throws Exception {
        boolean removed = store.remove(owner, draftId);
        // The photo, keyed by the draft id, is discarded even when the store reports that nothing
        // was removed.
        discardPhoto(archive, owner, draftId);
        return removed;
    }

    static void afterReplace(
        PhotoArchive archive,
        String owner,
        String oldPhotoId,
        String newPhotoId
    ) {
        // The old photo is only discarded once the replacement exists.
        if (archive.exists(owner, newPhotoId)) {
            discardPhoto(archive, owner, oldPhotoId);
        }
    }

    private static void discardPhoto(PhotoArchive archive, String owner, String photoId) {
        try {
            archive.delete(owner, photoId);
        } catch (Exception ignored) {
        }
    }

    /**
     * For each name, both records must be null or missing, or both present with equal string
     * forms; a null record never matches.
     */
    static boolean sameFields(JSONObject left, JSONObject right) {
        if (left == null || right == null) {
            return false;
        }
        for (String name : CaptureFields.NAMES) {
            boolean leftMissing = left.isNull(name);
            if (leftMissing != right.isNull(name)) {
                return false;
            }
            if (!leftMissing && !left.optString(name).equals(right.optString(name))) {
                return false;
            }
        }
        return true;
    }
}
