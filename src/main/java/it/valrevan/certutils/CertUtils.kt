/*
 * Turns certificate and private-key files into bundles of PEM text, reading PEM directly and
 * otherwise falling back through a chain of native conversions, and wraps native routines for
 * subject fields, fingerprints, hashing and buffer transforms. parseBundle drives the chain: each
 * stage reports failure with CertificateParsingException, which moves control to the next stage.
 * parsePem is also the last step for text that parseFromString gets back from encodeWithKey. The
 * parsing and string-conversion calls are @Synchronized on the CertUtils object, and the
 * context-based encrypt and decrypt blocks take the same lock, so those calls run one at a time.
 * The Android Keystore helpers create or look up two AES keys by alias, and each key must exist
 * before any call that reads it.
 */
package it.valrevan.certutils

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.Serializable
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.CertificateParsingException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import org.json.JSONObject
import unnamed.AppUtils

object CertUtils {

    /**
     * Loads the native library once, when the object is first initialized; every external function
     * below depends on it, so no native call can happen before this load.
     */
    init {
        System.loadLibrary("certutils")
    }

    /**
     * One certificate as PEM text plus its common name; it is Serializable, and it can be
     * converted to and from JSON under the keys "cn" and "data".
     */
    class CertificateData : Serializable {

        var commonName = ""
        var data = ""

        /**
         * Derives the common name from the PEM text through getCommonName, which calls native
         * code, so building from data alone costs a native call.
         */
        constructor(data: String) {
            this.commonName = getCommonName(data)
            this.data = data
        }

        constructor(commonName: String, data: String) {
            this.commonName = commonName
            this.data = data
        }

        /**
         * Never throws: malformed JSON, or a missing "cn" or "data" key, yields a CertificateData
         * whose two fields are both empty strings.
         */
        companion object JsonParser {
            fun fromJson(json: String) : CertificateData {
                try {
                    val jsonObject = JSONObject(json)
                    return CertificateData(jsonObject.getString("cn"), jsonObject.getString("data"))
                } catch (e: Exception) {

                }
                return CertificateData("", "")
            }
        }

        /**
         * Returns an empty string instead of throwing if the JSON object cannot be built.
         */
        fun toJson() : String {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("cn", commonName)
                jsonObject.put("data", data)
                return jsonObject.toString()
            } catch (e: Exception) {

            }
            return ""
        }
    }

    /**
     * Result of parsing, with certificates in the order they were found; privateKey stays null
     * when no key was found.
     */
    class CertificateBundle {

        var certificates : MutableList<CertificateData> = mutableListOf()
        var privateKey : String? = null

    }

    /**
     * Tries the decoders in a fixed order: PEM, then native conversion to PEM, then the whole
     * input as one certificate subject, then two native private-key decoders. Only
     * CertificateParsingException moves on to the next step; other exceptions propagate. Each
     * fallback starts from an empty bundle, because a failing parsePem or parseFromString never
     * assigns its result.
     */
    @JvmStatic
    @Synchronized fun parseBundle(p12Bytes: ByteArray, password: String): CertificateBundle {
        var bundle = CertificateBundle()
        try {
            bundle = parsePem(p12Bytes)
        } catch (e: CertificateParsingException) {
            try {
                bundle = parseFromString(p12Bytes, password)
            } catch (e: CertificateParsingException) {
                try {
                    bundle.certificates.add(CertificateData(getSubject(p12Bytes)))
                } catch (e: CertificateParsingException) {
                    bundle.privateKey = decodeWithKey(p12Bytes, password)
                    if (bundle.privateKey == null) {
                        // Reached only when decodeWithKey returned null; fetchNative is the last
                        // decoder tried.
                        bundle.privateKey = fetchNative(p12Bytes, password)
                    }
                }
            }
        }
        // Throws when every stage left the bundle with no certificate and no key.
        if (bundle.certificates.isEmpty() && bundle.privateKey == null) {
            throw CertificateParsingException()
        }
        return bundle
    }

    /**
     * A line-by-line state machine that keeps the marker lines and the body lines between them,
     * each trimmed and ending in a newline. For example, the lines "-----BEGIN CERTIFICATE-----",
     * "MIIB", "-----END CERTIFICATE-----" add one CertificateData whose data is those three lines
     * joined by newlines. Text outside any block is ignored, and a block still open at end of
     * input is dropped without error.
     */
    @JvmStatic
    @Synchronized fun parsePem(bytes: ByteArray): CertificateBundle {
        val bundle = CertificateBundle()
        try {
            val reader = BufferedReader(InputStreamReader(ByteArrayInputStream(bytes)))
            var inCertificate = false
            var inPrivateKey = false
            var sb = StringBuffer()
            reader.use {
                for (line in reader.lineSequence()) {
                    val trimmedLine = line.trim()
                    if (trimmedLine == "-----BEGIN CERTIFICATE-----") {
                        // A BEGIN marker while another block is open is rejected, so blocks can
                        // never nest.
                        if (inCertificate || inPrivateKey) throw CertificateParsingException()
                        sb = StringBuffer()
                        sb.append(trimmedLine)
                        sb.append("\n")
                        inCertificate = true
                    } else if (trimmedLine == "-----END CERTIFICATE-----") {
                        if (!inCertificate || inPrivateKey) throw CertificateParsingException()
                        sb.append(trimmedLine)
                        sb.append("\n")
                        bundle.certificates.add(CertificateData(sb.toString()))
                        inCertificate = false
                    } else if (trimmedLine.matches(Regex("-----BEGIN .*PRIVATE KEY-----"))) {
                        if (inCertificate  || inPrivateKey) throw CertificateParsingException()
                        sb = StringBuffer()
                        sb.append(trimmedLine)
                        sb.append("\n")
                        inPrivateKey = true
                    } else if (trimmedLine.matches(Regex("-----END .*PRIVATE KEY-----"))) {
                        if (!inPrivateKey || inCertificate) throw CertificateParsingException()
                        sb.append(trimmedLine)
                        sb.append("\n")
                        // Only one private key is allowed per input; a second one fails the whole
                        // parse.
                        if (bundle.privateKey != null) throw CertificateParsingException()
                        bundle.privateKey = sb.toString()
                        inPrivateKey = false
                    } else if (inCertificate || inPrivateKey) {
                        sb.append(trimmedLine)
                        sb.append("\n")
                    }
                }
            }
            // Input with no complete block counts as a parse failure, which is what lets
            // parseBundle fall through to the native decoders.
            if (bundle.privateKey == null && bundle.certificates.isEmpty()) throw CertificateParsingException()
        } catch (e: IOException) {
            // Read errors are reported as a parse failure so that callers handle a single
            // exception type.
            throw CertificateParsingException()
        }
        return bundle
    }

    /**
     * A null result from encodeWithKey means the conversion failed, which is reported as a parse
     * failure; otherwise the returned text must itself be valid PEM for parsePem.
     */
    @JvmStatic
    @Synchronized fun parseFromString(inputBytes: ByteArray, password: String?): CertificateBundle {
        val pem = encodeWithKey(inputBytes, password)
        if (pem != null) return parsePem(pem.toByteArray())
        throw CertificateParsingException()
    }

    @JvmStatic
    @Synchronized fun getUid(certificate: String): String {
        val _uid = e(certificate.toByteArray())
        _uid?.let {
            it.split("/").forEach {
                if (it.startsWith("UID="))
                    return unescapeHex(it.removePrefix("UID="))
            }
        }
        return ""
    }

    @JvmStatic
    @Synchronized fun getCommonName(certificate: String): String {
        val result = e(certificate.toByteArray()) ?: ""
        result.split("/").forEach {
            if (it.startsWith("CN=")) {
                return unescapeHex(it.removePrefix("CN="))
            }
        }
        return result
    }

    @JvmStatic
    @Synchronized fun getFingerprint(certificate: String): String = unescapeHex(f(certificate.toByteArray()) ?: "")

    @JvmStatic
    @Synchronized fun getHashedValue(passwd: String): String = unescapeHex(l(passwd.toByteArray()) ?: "")

    // Replaces "\xNN" hex escapes with the byte they stand for; returns the input unchanged on malformed data
    @JvmStatic
    fun unescapeHex(value: String): String {
        try {
            val bytes = value.toByteArray(Charsets.UTF_8)
            // The output can never be longer than the input, so an array of the input size is
            // enough and is trimmed to count at the end.
            val decoded = ByteArray(bytes.size)
            var count = 0
            var index = 0
            while (index < bytes.size) {
                // Each escape takes four bytes: two are copied into hex, and the loop moves past
                // all four through the extra index += 3 plus the shared index++. For "a\x41" the
                // output is "aA". A non-hex pair, or an escape cut short at the end of the input,
                // throws, and the catch returns the input unchanged.
                if (bytes[index] == 92.toByte() && bytes[index + 1] == 120.toByte()) {
                    val hex = bytes.copyOfRange(index + 2, index + 4)
                    decoded[count] = Integer.parseInt(String(hex, Charsets.UTF_8), 16).toByte()
                    count++
                    index += 3
                } else {
                    decoded[count] = bytes[index]
                    count++
                }
                index++
            }
            // The decoded bytes are read as UTF-8, so a multi-byte character written as several
            // escapes comes back as one character.
            return String(decoded.copyOfRange(0, count), Charsets.UTF_8)
        } catch (e: Exception) {
            return value
        }
    }

    @JvmStatic
    @Synchronized fun encodeWithKey(inputBytes: ByteArray, key: String?): String? {
        return c(inputBytes, key)
    }

    @JvmStatic
    @Synchronized fun decryptWithKey(encodedString: String, key: String): String?{
        return h(encodedString, key)
    }

    /**
     * The private key PEM encrypted with password (an empty password leaves it unencrypted);
     * null when the text holds no key.
     */
    @JvmStatic
    @Synchronized fun encryptPrivateKey(key: String, password: String): String? {
        return j(key, password)
    }

    @JvmStatic
    @Synchronized fun decryptData(encodedString: String, key: String): String?{
        return g(encodedString, key)
    }

    @JvmStatic
    @Synchronized fun findMatch(encoded1: String, encoded2: String) : String? {
        return i(encoded1, encoded2)
    }

    /**
     * A null native result becomes CertificateParsingException, which parseBundle relies on to
     * reach the private-key decoders.
     */
    @JvmStatic
    @Synchronized fun getSubject(bytes: ByteArray): String = d(bytes) ?: throw CertificateParsingException()

    @JvmStatic
    @Synchronized fun decodeWithKey(inputBytes: ByteArray, key: String?): String?{
        return b(inputBytes, key)
    }

    @JvmStatic
    @Synchronized fun fetchNative(inputBytes: ByteArray, key: String?): String? {
        return a(inputBytes, key)
    }

    /**
     * Ten random bytes encode to a 16-character Base64 string ending in "==", with no line breaks.
     */
    @Synchronized fun generateRandomString(): String{
        val data = ByteArray(10)
        SecureRandom().nextBytes(data)
        return Base64.encodeToString(data, Base64.NO_WRAP)
    }

    /**
     * The native routine gets a copy, so nothing it does to its argument can change the caller's
     * array; hashBytes, by contrast, passes its array through directly.
     */
    @JvmStatic
    fun copyAndEncrypt(data: ByteArray): ByteArray {
        return a(data.copyOf())
    }

    @JvmStatic
    fun copyAndDecrypt(data: ByteArray): ByteArray {
        return b(data.copyOf())
    }

    @JvmStatic
    fun copyAndTransform(data: ByteArray): ByteArray {
        return z(data.copyOf())
    }

    @JvmStatic
    fun hashBytes(data: ByteArray): ByteArray {
        return v(data)
    }

    // native methods
    private external fun a(inputBytes: ByteArray, key: String?): String?
    private external fun a(data: ByteArray): ByteArray
    private external fun b(inputBytes: ByteArray, key: String?): String?
    private external fun b(data: ByteArray): ByteArray
    private external fun c(inputBytes: ByteArray, key: String?): String?
    private external fun d(data: ByteArray): String?
    private external fun e(data: ByteArray): String?
    private external fun f(data: ByteArray): String?
    private external fun g(data: String, key: String): String?
    private external fun h(data: String, key: String): String?
    private external fun i(first: String, second: String): String?
    private external fun j(first: String, second: String): String?
    private external fun k(keyHandle: Long, message: ByteArray): ByteArray?
    private external fun l(data: ByteArray): String?
    private external fun m(data: ByteArray, iv: ByteArray, aad: ByteArray, mode: Int, tag: ByteArray)
    private external fun n(password: ByteArray, id: Int, iv: ByteArray): ByteArray
    private external fun o(data: IntArray?): Boolean
    private external fun p(value: Int, tag: ByteArray): Int
    private external fun q(value: Int)
    private external fun r(ctx: Context?): ByteArray
    private external fun s(ctx: Context?): ByteArray
    private external fun t(ctx: Context?, first: Int, second: Int, input: ByteArray?, tag: ByteArray?): ByteArray
    private external fun u(ctx: Context?, first: Int, second: Int, input: ByteArray?, tag: ByteArray?): ByteArray
    private external fun v(data: ByteArray): ByteArray
    private external fun w(ctx: Context?): Int
    private external fun x(ctx: Context?, first: Int, second: Int, tag: String, sk: String): Int
    private external fun y(first: Int, second: Int): String?
    private external fun z(data: ByteArray): ByteArray

    /**
     * Calling this may create the device key as a side effect, because it goes through
     * ensureDeviceKey.
     */
    @JvmStatic
    fun hasDeviceKey(ctx: Context?): Boolean {
        return ensureDeviceKey(ctx)
    }

    @JvmStatic
    fun release(value: Int) {
        q(value)
    }

    @JvmStatic
    fun checkIntArray(data: IntArray?): Boolean{
        return o(data)
    }

    @JvmStatic
    fun runNativeIntBytes(value: Int, tag: ByteArray) : Int {
        return p(value, tag)
    }

    @JvmStatic
    fun runNativeCheck(ctx: Context?, first: Int, second: Int, tag: String, sk: String) : Int {
        return x(ctx, first, second, tag, sk)
    }

    /**
     * Identical to processBuffers: both pass the same fixed mode value to the same native routine.
     */
    @JvmStatic
    fun transformBuffers(data: ByteArray, iv: ByteArray, aad: ByteArray, tag: ByteArray) {
        m(data, iv, aad, 5, tag)
    }

    @JvmStatic
    fun getKeyStatus(ctx: Context?): Int {
        return w(ctx)
    }

    @JvmStatic
    fun processBuffers(data: ByteArray, iv: ByteArray, aad: ByteArray, tag: ByteArray) {
        m(data, iv, aad, 5, tag)
    }

    @JvmStatic
    fun encryptWithContext(ctx: Context?, first: Int, second: Int, plain: ByteArray, tag: ByteArray) : ByteArray {
        return synchronized(CertUtils) {
            u(ctx, first, second, plain, tag)
        }
    }

    @JvmStatic
    fun decryptWithContext(ctx: Context?, first: Int, second: Int, cipher: ByteArray, tag: ByteArray) : ByteArray {
        return synchronized(CertUtils) {
            t(ctx, first, second, cipher, tag)
        }
    }

    @JvmStatic
    fun signWithPrivateKey(privateKey : PrivateKey?, message: ByteArray?) : ByteArray? {
        return synchronized(CertUtils::class.java) {
            if (privateKey == null)
                return@synchronized null
            if (message == null)
                return@synchronized null
            // Reads the native key context handle of an OpenSSL-backed private key by reflection
            val p : Long = try {
                // The lookup starts at the superclass of the key's runtime class. If any step
                // fails (the method is missing, access is refused, or the result is null or not a
                // Long), the catch yields 0, and 0 means no signature.
                val getOpenSSLKeyMethod = privateKey.javaClass.superclass.getDeclaredMethod("getOpenSSLKey")
                getOpenSSLKeyMethod.isAccessible = true
                val openSslKey = getOpenSSLKeyMethod.invoke(privateKey)
                val getPkeyContextMethod = openSslKey.javaClass.getDeclaredMethod("getPkeyContext")
                getPkeyContextMethod.isAccessible = true
                (getPkeyContextMethod.invoke(openSslKey) as? Long)!!
            } catch (e: Exception) {
                0L
            }
            if (p != 0.toLong())
                k(p, message)
            else
                null
        }
    }

    @JvmStatic
    fun getFormatted(container: Int, item: Int) : String? {
        return y(container, item)
    }

    /**
     * Returns false below API 23, when AppUtils says the keystore must not be used, or when
     * creating the key throws. An existing key is reused and never regenerated.
     */
    @JvmStatic
    fun ensureDeviceKey(context: Context?): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (AppUtils.isDoNotUseKeyStore(context)) {
                return false
            }
            try {
                val keyStore = getKeyStore()
                if (keyStore.containsAlias("DeviceSecretKey")) {
                    return true
                }
                val keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
                val builder = KeyGenParameterSpec.Builder("DeviceSecretKey",
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC,
                                KeyProperties.BLOCK_MODE_CTR)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7,
                                KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setUserAuthenticationRequired(false)
                        .setRandomizedEncryptionRequired(false)
                keyGenerator.init(builder.build())
                keyGenerator.generateKey()
                return true
            } catch (e: Exception) {

            }
        }
        return false
    }

    /**
     * An AndroidKeyStore instance must be loaded, here with no parameters, before aliases can be
     * queried.
     */
    fun getKeyStore(): KeyStore {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        return keyStore
    }

    /**
     * Throws NullPointerException when the alias is missing or does not hold a secret key, so
     * createFingerprintKey must have run first.
     */
    fun getFingerprintKey(): SecretKey {
        val key = getKeyStore().getKey("FingerprintSecretKey", null)
        return (key as? SecretKey)!!
    }

    /**
     * Returns an AES/CBC/PKCS7Padding cipher on API 23 and above, and null on older versions.
     */
    fun createCipher(): Cipher? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7)
        else null
    }

    /**
     * The annotation only silences lint; callers must check for API 23 themselves. Does nothing if
     * the key already exists, and it creates a key that requires user authentication for every
     * use.
     */
    @JvmStatic
    @TargetApi(Build.VERSION_CODES.M)
    fun createFingerprintKey() {
        if (getKeyStore().containsAlias("FingerprintSecretKey"))
            return
        val keyGenerator: KeyGenerator
        keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val builder: KeyGenParameterSpec.Builder
        builder = KeyGenParameterSpec.Builder("FingerprintSecretKey",
                KeyProperties.PURPOSE_ENCRYPT
                        or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(true)
        // From API 24 on, enrolling a new biometric invalidates the key, after which it must be
        // deleted and created again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            builder.setInvalidatedByBiometricEnrollment(true)
        keyGenerator.init(builder.build())
        keyGenerator.generateKey()
    }

    @JvmStatic
    fun deleteFingerprintKey() {
        try {
            getKeyStore().deleteEntry("FingerprintSecretKey")
        } catch (e:Exception) {

        }
    }

    /**
     * Passes the input and IV to the native routine with a fixed integer argument.
     */
    @JvmStatic
    fun encrypt(input : ByteArray, iv: ByteArray) : ByteArray {
        return n(input, 5, iv)
    }

}
