// Stand-in for the protobuf parse exception of the ads SDK.
package ads.bridge;

public class ParseFailure extends Exception {
}
