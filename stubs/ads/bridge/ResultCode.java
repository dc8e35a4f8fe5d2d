// Stand-in for the ads SDK's result codes: three constants, 1-based, as ResultCodeMap reads them.
package ads.bridge;

public final class ResultCode {
    public static final int FIRST = 1;
    public static final int SECOND = 2;
    public static final int THIRD = 3;

    private ResultCode() {
    }

    public static int[] values() {
        return new int[]{FIRST, SECOND, THIRD};
    }
}
