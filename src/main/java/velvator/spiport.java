/*
 * Static JNI bindings to the native spiport library, loaded when the class initializes; open
 * returns the fd that the other calls take.
 */
package velvator;

public class spiport {
    public static native int open();
    public static native void close(int fd);

    public static native boolean sendOneString( int fd, byte[] bytes);
    public static native char sendOneInstruction( int fd, char[] bytes);

    static {
        System.loadLibrary( "spiport");
    }
}
