package com.zaldanix.clusbsync.helpers;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.biometric.BiometricPrompt;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

// Encrypts and decrypts strings with a key from the Android key store that
// requires biometric authentication before it can be used.
// The calling code must:
// 1) Call authenticateBiometricWithEncryption() or authenticateBiometricWithDecryption().
//    This creates and initializes a Cipher and passes it to the BiometricPrompt in a CryptoObject.
// 2) When authentication succeeds, call encryptString() or decryptString() with the
//    CryptoObject returned by the prompt.
public class BiometricHelper {
    private static final String TAG = "BiometricHelper";
    /**
     * Alias of the key in the Android key store. Values encrypted under one alias cannot be
     * decrypted once the alias changes or the entry is deleted.
     */
    private static final String KEY_NAME = "djoa_biometrichelper8";
    private static final String ALGORITHM = KeyProperties.KEY_ALGORITHM_AES;
    private static final String BLOCK_MODE = KeyProperties.BLOCK_MODE_CBC;
    /**
     * With no padding every plaintext must be a multiple of 16 bytes, so encryptString() pads with
     * zero bytes through padTo16().
     */
    private static final String ENCRYPTION_PADDINGS = KeyProperties.ENCRYPTION_PADDING_NONE;
    private static final String PROVIDER = "AndroidKeyStore";

    private static void generateSecretKey(KeyGenParameterSpec keyGenParameterSpec) {
        try
        {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(ALGORITHM, PROVIDER);
            keyGenerator.init(keyGenParameterSpec);
            keyGenerator.generateKey();
        }
        catch (Exception ex)
        {
            Log.e(TAG, "generateSecretKey()", ex);
        }
    }

    private static void generateSecretKey() {
        KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(BLOCK_MODE)
                .setEncryptionPaddings(ENCRYPTION_PADDINGS)
                .setUserAuthenticationRequired(true)
                .build();
        generateSecretKey(keyGenParameterSpec);
    }

    private static SecretKey getSecretKey() {
        SecretKey secretKey = null;
        try
        {
            KeyStore keyStore = KeyStore.getInstance(PROVIDER);
            keyStore.load(null);
            secretKey = (SecretKey) keyStore.getKey(KEY_NAME, null);
            // The key is created on first use and read back. If creation fails this returns null,
            // Cipher.init() then throws, and the authenticate methods log it without showing the
            // prompt.
            if (secretKey == null)
            {
                generateSecretKey();
                secretKey = (SecretKey) keyStore.getKey(KEY_NAME, null);
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "getSecretKey()", ex);
        }
        return secretKey;
    }

    public static boolean hasSecretKey()
    {
        try
        {
            KeyStore keyStore = KeyStore.getInstance(PROVIDER);
            keyStore.load(null);
            SecretKey secretKey = (SecretKey) keyStore.getKey(KEY_NAME, null);
            if (secretKey != null)
                return true;
        }
        catch (Exception ex)
        {
            Log.e(TAG, "hasSecretKey()", ex);
        }
        return false;
    }

    public static void removeSecretKey() {
        try
        {
            Log.d(TAG, "removeSecretKey()");
            KeyStore keyStore = KeyStore.getInstance(PROVIDER);
            keyStore.load(null);
            // After this, getSecretKey() creates a new key, and strings encrypted earlier can no
            // longer be decrypted.
            keyStore.deleteEntry(KEY_NAME);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "removeSecretKey()", ex);
        }
    }

    private static Cipher getCipher()
    {
        try
        {
            String transformation = ALGORITHM + "/"
                    + BLOCK_MODE + "/"
                    + ENCRYPTION_PADDINGS;
            return Cipher.getInstance(transformation);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "getCipher()", ex);
        }
        return null;
    }

    // Initializes a cipher for encryption and starts the biometric prompt with it.
    // When authentication succeeds, the callback receives the CryptoObject and can
    // pass it to encryptString().
    public static void authenticateBiometricWithEncryption(BiometricPrompt biometricPrompt, BiometricPrompt.PromptInfo promptInfo)
    {
        try
        {
            // getCipher() returns null on failure. The exception that follows is caught below, and
            // the prompt is not shown.
            Cipher mCryptoObject = getCipher();
            // init for encryption
            mCryptoObject.init(Cipher.ENCRYPT_MODE, getSecretKey());
            biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(mCryptoObject));
        }
        catch (Exception ex)
        {
            Log.e(TAG, "authenticateBiometricWithEncryption()", ex);
        }
    }

    public static void authenticateBiometricWithDecryption(BiometricPrompt biometricPrompt, BiometricPrompt.PromptInfo promptInfo, byte[] iv)
    {
        try
        {
            Cipher mCryptoObject = getCipher();
            // init for decryption
            mCryptoObject.init(Cipher.DECRYPT_MODE, getSecretKey(), new IvParameterSpec(iv));
            biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(mCryptoObject));
        }
        catch (Exception ex)
        {
            Log.e(TAG, "authenticateBiometricWithEncryption()", ex);
        }
    }

    // This returns the encrypted string including the encryption IV as first part of String so it can be passed into
    // decryptString()
    public static String encryptString(BiometricPrompt.CryptoObject cryptoObject, String sValueToEncrypt)
    {
        if (sValueToEncrypt == null)
            return null;
        try
        {
            byte[] inputBytes = sValueToEncrypt.getBytes("UTF8");
            inputBytes = padTo16(inputBytes);
            // The cipher generated the IV at init for encryption. Example of the result format: a
            // 16-byte IV encodes to 24 base64 characters plus the newline Base64.DEFAULT appends,
            // so the string starts with "25-", then the IV text, then the ciphertext text.
            byte[] encrypted = cryptoObject.getCipher().doFinal(inputBytes);
            // We do store the IV so we can recreate the cipher and decrypt the data
            String sIV = base64Encode(cryptoObject.getCipher().getIV());

            // This is so that we can dynamically get the IV from the string
            return Long.toString(sIV.length())+"-"+sIV+base64Encode(encrypted);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "encryptString()", ex);
        }
        return null;
    }

    // sEncrypted must be the output of encryptString() with the IV stored on it for this function to work
    public static String decryptString(BiometricPrompt.CryptoObject cryptoObject, String sEncrypted)
    {
        String sResult = null;

        if (sEncrypted == null)
            return null;
        try
        {
            Cipher cipher = cryptoObject.getCipher();
            // This is where we get the iv from the string. The IV is at the front of the string
            // separated by the '-' character
            int idx = sEncrypted.indexOf("-");
            // This looks at the beginning of the string to get the size of the iv
            long lIVSize = Long.parseLong(sEncrypted.substring(0, idx));
            sEncrypted = sEncrypted.substring(idx+1);
            // lIVSize counts base64 characters, not bytes, as written by encryptString().
            byte[] iv = base64Decode(sEncrypted.substring(0, (int)lIVSize));

            byte[] decrypted = cipher.doFinal(base64Decode(sEncrypted.substring((int)lIVSize)));
            sResult =  new String(decrypted, "UTF8");
            // Removes the zero bytes added by padTo16(). Any NUL characters in the original text
            // are removed as well.
            sResult = sResult.replace("\0", "");
        }
        catch (Exception ex)
        {
            Log.e(TAG, "decryptString()", ex);
        }
        return sResult;
    }

    // Returns the IV used to encrypt the string if it was encrypted using encryptString above
    // other wise it will return null
    public static byte[] getIVFromEncryptedString(String sEncrypted)
    {
        if (sEncrypted == null)
            return null;

        byte[] iv = null;
        // A string without "-" or with a non-numeric prefix throws here. Unlike decryptString(),
        // this method does not catch.
        int idx = sEncrypted.indexOf("-");
        // This looks at the beginning of the string to get the size of the iv
        long lIVSize = Long.parseLong(sEncrypted.substring(0, idx));
        sEncrypted = sEncrypted.substring(idx+1);
        iv = base64Decode(sEncrypted.substring(0, (int)lIVSize));
        return iv;
    }

    public static String base64Encode(byte[] data) {
        if (data == null)
            return null;
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static byte[] base64Decode(String base64) {
        if (base64 == null || base64.length() == 0)
            return null;
        return Base64.decode(base64, Base64.DEFAULT);
    }

    // AES/CBC/NoPadding requires the raw data to be padded to a multiple of 16 bytes
    private static byte[] padTo16(byte[] input)
    {
        return pad(input, 16);
    }

    // Pads the input with zero bytes up to a multiple of the block size
    private static byte[] pad(byte[] input, int nBlockSize)
    {
        if (input == null)
            return null;

        if ((input.length % nBlockSize) != 0)
        {
            // Rounds up to the next multiple: 20 bytes gives 20 - 4 + 16 = 32. Input already a
            // multiple, including an empty array, is returned as is.
            byte[] resultOfPadding = new byte[input.length - (input.length % nBlockSize) + nBlockSize];
            for (int i = 0; i < resultOfPadding.length; i++)
            {
                if (i < input.length)
                    resultOfPadding[i] = input[i];
                else
                    resultOfPadding[i] = 0x00;
            }
            return resultOfPadding;
        }
        return input;
    }
};
