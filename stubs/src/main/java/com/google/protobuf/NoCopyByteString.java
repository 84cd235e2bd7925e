// Stand-in for a ByteString wrapper that protobuf-java does not ship: hands on to
// protobuf-java's UnsafeByteOperations.unsafeWrap, which wraps the buffer without copying.
package com.google.protobuf;

import java.nio.ByteBuffer;

public class NoCopyByteString {

    public static ByteString wrap(ByteBuffer buffer) {
        return UnsafeByteOperations.unsafeWrap(buffer);
    }
}
