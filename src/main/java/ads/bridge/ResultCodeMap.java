package ads.bridge;

public final class ResultCodeMap {
    // lookup table from ResultCode constants; constants missing at runtime are skipped
    public static final int[] map = new int[ResultCode.values().length];

    static {
        try {
            // Constants are 1-based, so subtract 1; FIRST maps to 1. A constant missing at runtime
            // leaves its entry at 0.
            map[ResultCode.FIRST - 1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[ResultCode.SECOND - 1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            map[ResultCode.THIRD - 1] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
