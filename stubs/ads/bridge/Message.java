// Stand-in for the protobuf message interface of the ads SDK.
package ads.bridge;

public interface Message {
    Source getDefaultInstance();
}
