// Stand-in for the ads SDK's serialisable message that LazyAdResult holds.
package ads.bridge;

public interface Source extends Message {
    ByteData toByteData();

    int getSerializedSize();
}
