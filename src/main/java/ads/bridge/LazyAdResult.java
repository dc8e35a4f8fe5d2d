/*
 * Holds either a Source or its serialized ByteData, serializing the source lazily and caching the
 * bytes with double-checked locking on this object. toByteData fills the cache once, setSource
 * swaps the source and clears the cache, and equals compares sources when both sides have one and
 * bytes when neither does.
 */
package ads.bridge;

public class LazyAdResult {
    private static final ExtensionRegistry defaultOptions = ExtensionRegistry.empty();
    private ByteData sourceHolder;
    /**
     * Both fields are volatile so the unlocked fast paths see what the synchronized blocks wrote.
     */
    private volatile ByteData cachedResult;
    private volatile Source source;

    /**
     * Installs the default only when no source is set and then caches EMPTY, so toByteData returns
     * EMPTY instead of serializing that default.
     */
    private final Source ensureSource(Source defaultSource) {
        if (this.source == null) {
            synchronized (this) {
                if (this.source == null) {
                    this.source = defaultSource;
                    this.cachedResult = ByteData.EMPTY;
                }
            }
        }
        return this.source;
    }

    public final ByteData toByteData() {
        if (this.cachedResult != null) {
            return this.cachedResult;
        }
        synchronized (this) {
            if (this.cachedResult != null) {
                return this.cachedResult;
            }
            if (this.source == null) {
                this.cachedResult = ByteData.EMPTY;
            } else {
                this.cachedResult = this.source.toByteData();
            }
            return this.cachedResult;
        }
    }

    /**
     * Takes no lock and never fills the cache; returns 0 when neither cache nor source is set.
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
     * Returns the old source, possibly null; clearing the cache makes the next toByteData
     * serialize newSource.
     */
    public final Source setSource(Source newSource) {
        Source previous = this.source;
        this.sourceHolder = null;
        this.cachedResult = null;
        this.source = newSource;
        return previous;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LazyAdResult)) {
            return false;
        }
        LazyAdResult other = (LazyAdResult) obj;
        Message ownSource = this.source;
        Message otherSource = other.source;
        if (ownSource == null && otherSource == null) {
            return toByteData().equals(other.toByteData());
        }
        if (ownSource != null && otherSource != null) {
            return ownSource.equals(otherSource);
        }
        if (ownSource != null) {
            // With a source on only one side, the other side is given that type's default
            // instance, so an empty holder equals a source equal to its default.
            return ownSource.equals(other.ensureSource(ownSource.getDefaultInstance()));
        }
        return ensureSource(otherSource.getDefaultInstance()).equals(otherSource);
    }

    @Override
    public int hashCode() {
        return 1;
    }
}
