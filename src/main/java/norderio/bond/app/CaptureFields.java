/*
 * Names, in order, the capture fields that sameFields compares and that the upload writes as form
 * parts.
 */
package norderio.bond.app;

final class CaptureFields {
    static final String[] NAMES = {
        "lat", "lng", "elevation", "locationName", "accuracy", "weather",
        "photoDate", "photoTimestampMs", "farmId", "deviceId", "cropHint",
        "tier", "locationSource", "cropId", "cropName",
    };

    private CaptureFields() {}
}
