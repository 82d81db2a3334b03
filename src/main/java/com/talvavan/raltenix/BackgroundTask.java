/*
 * Groups static helpers with a small task runner. TaskRunner runs a Callable on one worker thread
 * and posts its result to the main thread, or null if it throws. encrypt and decrypt convert
 * strings to and from a "CR_A_B64"-prefixed Base64 form using AES-CBC, with the key and IV
 * produced by deriveKey from the fixed secretKey bytes. Both fall back to returning their input
 * when anything fails. The remaining methods format bytes and throwables as text and read the
 * device's first matching IP or MAC address.
 */
package com.talvavan.raltenix;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class BackgroundTask {

    /**
     * This is the password handed to deriveKey by both encryptAes and decryptAes, so text only
     * decrypts if it was encrypted with these same bytes.
     */
    private static final byte[] secretKey = "PLACEHOLDER_SECRET_KEY".getBytes();

    public static class TaskRunner {
        /**
         * A single thread runs tasks one at a time in submission order, and each TaskRunner owns
         * its own thread.
         */
        private final Executor executor = Executors.newSingleThreadExecutor();
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        public interface ResultCallback {
            void onResult(Object result);
        }

        private static void deliverResult(ResultCallback resultCallback, Object result) {
            // Result is delivered on main thread
            resultCallback.onResult(result);
        }

        private static void deliverNull(ResultCallback resultCallback) {
            resultCallback.onResult(null);
        }

        /**
         * Runs on the worker thread. Because failures deliver null, a callback cannot tell a
         * thrown exception apart from a callable that returned null.
         */
        private void runAndDeliver(Callable callable, ResultCallback resultCallback) {
            try {
                Object result = callable.call();
                mainHandler.post(() -> deliverResult(resultCallback, result));
            } catch (Throwable ignored) {
                mainHandler.post(() -> deliverNull(resultCallback));
            }
        }

        public void execute(Callable callable, ResultCallback resultCallback) {
            executor.execute(() -> runAndDeliver(callable, resultCallback));
        }
    }

    // Derives key and iv from a password by repeated hashing
    public static byte[][] deriveKey(int keysize_bytes, int ivsize_bytes, MessageDigest messageDigest, byte[] salt,
            byte[] passwd, int count) {
        byte[] key = new byte[keysize_bytes];
        byte[] iv = new byte[ivsize_bytes];
        byte[][] rc = { key, iv };
        if (passwd == null) {
            // no password: return empty key and iv
            return rc;
        }

        byte[] result_bytes = null;
        // After the first round, each round hashes the previous digest, then the password and
        // eight salt bytes if a salt is given. It fills key bytes first and iv bytes from whatever
        // is left. With MD5 (16-byte digests), keysize 32 and ivsize 16, round 0 fills key[0..15],
        // round 1 fills key[16..31], round 2 fills the whole iv, and the loop stops after three
        // rounds.
        for (int keysize = keysize_bytes, ivsize = ivsize_bytes, rounds = 0, ki = 0, ii = 0;; rounds++) {
            messageDigest.reset();
            if (rounds > 0)
                messageDigest.update(result_bytes);
            messageDigest.update(passwd);
            if (salt != null)
                messageDigest.update(salt, 0, 8);
            result_bytes = messageDigest.digest();
            // extra passwd hashing with count (iterations)
            for (int i = 1; i < count; i++) {
                messageDigest.reset();
                messageDigest.update(result_bytes);
                result_bytes = messageDigest.digest();
            }
            int si = 0;
            if (keysize > 0) {
                while (keysize != 0) {
                    if (si == result_bytes.length)
                        break;
                    key[ki++] = result_bytes[si++];
                    keysize--;
                }
            }
            if (ivsize > 0) {
                // If the key used up the whole digest this round, the iv waits for the next
                // round's digest.
                if (si != result_bytes.length) {
                    while (ivsize != 0) {
                        if (si == result_bytes.length)
                            break;
                        iv[ii++] = result_bytes[si++];
                        ivsize--;
                    }
                }
            }
            if (keysize == 0 && ivsize == 0) {
                break;
            }
        }
        // zero out result_bytes
        for (int i = 0; i < result_bytes.length; i++) {
            result_bytes[i] = (byte) 0;
        }
        return rc;
    }

    public static String toHex(byte[] r) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < r.length; i++) {
            // Masking turns the signed byte into 0..255, and values below 16 get a leading zero so
            // each byte is two uppercase hex digits: 10 becomes "0A" and -1 becomes "FF".
            int ii = r[i] & 0xff;
            if (ii < 16) buf.append("0");
            buf.append(Integer.toHexString(ii).toUpperCase());
        }
        return buf.toString();
    }

    private static byte[] decryptAes(byte[] key, byte[] bytes) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // This is the same derivation as in encryptAes, with no salt, so the key and IV depend
        // only on the password bytes and decryption can reproduce them.
        byte[][] rc = deriveKey(32, 16, MessageDigest.getInstance("MD5"), null, key, 2000);
        SecretKeySpec keySpec = new SecretKeySpec(rc[0], "AES");
        IvParameterSpec iv = new IvParameterSpec(rc[1]);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
        return cipher.doFinal(bytes);
    }

    static String decrypt(String cipher) {
        if (cipher == null) {
            return "";
        }
        // Evaluates to "CR_A_B64", the same prefix that encrypt writes.
        String header = "CR_" + "AES".charAt(0) + "_B64";
        if (!cipher.startsWith(header)) {
            // Text without the prefix is treated as plain and returned unchanged.
            return cipher;
        }
        try {
            byte[] ciphertext = Base64.decode(cipher.substring(header.length()), Base64.NO_PADDING | Base64.NO_WRAP);
            // The bytes are decoded with the platform default charset, matching
            // plainText.getBytes() in encrypt.
            return new String(decryptAes(secretKey, ciphertext));
        } catch (Throwable t) {
            Log.e("CRYPTO", BackgroundTask.describeThrowable(t));
            // On any failure the input is returned still encrypted, so callers get the prefixed
            // string rather than an exception.
            return cipher;
        }
    }

    private static byte[] encryptAes(byte[] key, byte[] bytes) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[][] rc = deriveKey(32, 16, MessageDigest.getInstance("MD5"), null, key, 2000);
        SecretKeySpec keySpec = new SecretKeySpec(rc[0], "AES");
        IvParameterSpec iv = new IvParameterSpec(rc[1]);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
        return cipher.doFinal(bytes);
    }

    static String encrypt(String plainText) {
        if (plainText == null) {
            return "";
        }
        try {
            byte[] ciphertext = encryptAes(secretKey, plainText.getBytes());
            // The Base64 has no padding or line breaks, matching the flags decrypt uses to decode
            // it.
            return "CR_" + "AES".charAt(0) + "_B64" +
                    new String(Base64.encode(ciphertext, Base64.NO_PADDING | Base64.NO_WRAP));
        } catch (Throwable t) {
            Log.e("CRYPTO", BackgroundTask.describeThrowable(t));
            // If encryption fails the plain text comes back without the prefix, and decrypt will
            // later return such text unchanged.
            return plainText;
        }
    }

    public static String describeThrowable(Throwable t) {
        // Log exception stack trace to string
        StringBuilder strBuilder = new StringBuilder();
        // The output is the simple class name, then message and cause lines when present, then one
        // stack frame per line indented by three spaces.
        strBuilder.append(t.getClass().getSimpleName()).append("\n");
        if (t.getMessage() != null) {
            strBuilder.append("Message: ").append(t.getMessage()).append("\n");
        }
        if (t.getCause() != null) {
            strBuilder.append("Cause: ").append(t.getCause()).append("\n");
        }
        StackTraceElement[] ste = t.getStackTrace();
        for (StackTraceElement st : ste) {
            strBuilder.append("   ").append(st.toString()).append("\n");
        }
        return strBuilder.toString();
    }

    public static String getIpAddress(boolean useIPv4) {
        try {
            // Interfaces and their addresses are walked in enumeration order, and the first
            // non-loopback address of the requested family wins. An exception or no match yields
            // "".
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface itf : interfaces) {
                List<InetAddress> addrs = Collections.list(itf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String address = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = addr instanceof Inet4Address;
                        if (useIPv4) {
                            if (isIPv4) return address;
                        } else {
                            if (!isIPv4) {
                                // drop ip6 zone suffix
                                int delim = address.indexOf('%');
                                return delim >= 0 ? address.substring(0, delim) : address;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String getMacAddress(String name) {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // A null name matches every interface; otherwise the name is compared ignoring
                // case.
                if (name != null && !nif.getName().equalsIgnoreCase(name)) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    continue;
                }

                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits plus a colon, so bytes 0x02 and
                    // 0x1A give "02:1A:" before the trailing colon is removed.
                    mac.append(String.format("%02X:", b));
                }

                // A zero-length hardware address leaves the builder empty, and "" is returned for
                // that interface.
                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
