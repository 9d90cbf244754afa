/*
 * An exception whose message is a fixed Korean text saying SDK initialization is required.
 */
package errors

class SdkNotInitializedException : Exception() {
    override val message: String
        get() = "SDK 초기화가 필요합니다."
}
