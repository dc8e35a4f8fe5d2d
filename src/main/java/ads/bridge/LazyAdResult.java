package ads.bridge;

/**
 * Holds a Source and serialises it lazily. The cached bytes are reset whenever the source changes.
 */
public class LazyAdResult {
    private static final ExtensionRegistry defaultOptions = ExtensionRegistry.empty();
    private ByteData sourceHolder;
    private volatile ByteData cachedResult;
    private volatile Source source;

    /**
     * Double-checked set of the source. The first caller wins and the cache is reset to EMPTY;
     * later arguments are ignored.
     */
    private final Source ensureSource(Source source2) {
        if (this.source == null) {
            synchronized (this) {
                if (this.source == null) {
                    try {
                        // never runs; keeps the catch clause below legal
                        if (false) {
                            throw (ParseFailure) null;
                        }
                        this.source = source2;
                        this.cachedResult = ByteData.EMPTY;
                    } catch (ParseFailure e) {
                        this.source = source2;
                        this.cachedResult = ByteData.EMPTY;
                    }
                }
            }
        }
        return this.source;
    }

    /**
     * Double-checked lazy serialisation under this lock. A null source caches EMPTY.
     */
    public final ByteData toByteData() {
        if (this.cachedResult != null) {
            return this.cachedResult;
        }
        synchronized (this) {
            if (this.cachedResult != null) {
                ByteData byteData = this.cachedResult;
                return byteData;
            }
            if (this.source == null) {
                this.cachedResult = ByteData.EMPTY;
            } else {
                this.cachedResult = this.source.toByteData();
            }
            ByteData byteData2 = this.cachedResult;
            return byteData2;
        }
    }

    /**
     * Reads without locking. Cached bytes win over the source, and the size is 0 when both are
     * null.
     */
    public final int getSerializedSize() {
        if (this.cachedResult != null) {
            return this.cachedResult.size();
        }
        if (this.source != null) {
            return this.source.getSerializedSize();
        }
        return 0;
    }

    /**
     * Returns the previous source and clears both caches, so the next toByteData re-serialises.
     */
    public final Source setSource(Source source2) {
        Source source3 = this.source;
        this.sourceHolder = null;
        this.cachedResult = null;
        this.source = source2;
        return source3;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LazyAdResult)) {
            return false;
        }
        LazyAdResult content = (LazyAdResult) obj;
        Message message = this.source;
        Message b = content.source;
        // Neither side has a source, so the serialised bytes are compared instead.
        if (message == null && b == null) {
            return toByteData().equals(content.toByteData());
        }
        if (message != null && b != null) {
            return message.equals(b);
        }
        // Only one side has a source. The other side is filled with the known side's default
        // instance and the two are compared. This mutates the other object.
        if (message != null) {
            return message.equals(content.ensureSource(message.getDefaultInstance()));
        }
        return ensureSource(b.getDefaultInstance()).equals(b);
    }

    /**
     * Constant, because equality may go through either the bytes or the source, so no field-based
     * hash would stay consistent with equals.
     */
    @Override
    public int hashCode() {
        return 1;
    }
}
