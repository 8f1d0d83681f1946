// Stand-in for the unserved QR generator library (androidmads.library.qrgenearator): only the
// members that the app calls. See the README.
package androidmads.library.qrgenearator;

public final class QRGContents {

    /** What the encoded data is; only plain text is used. */
    public static final class Type {
        public static final String TEXT = "TEXT_TYPE";
    }
}
