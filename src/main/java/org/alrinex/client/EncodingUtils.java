package org.alrinex.client;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;

/** Static helpers for XML parsing, keys, hashes and the public-key envelope.
 * An envelope is the base64 of: a 2-byte length, the RSA (ECB/PKCS1) encryption of a
 * random AES-128 key, a 16-byte IV, and the AES/CBC/PKCS5 encryption of the UTF-8 text.
 * Keys travel as base64 X.509 (public) or PKCS#8 (private).
 */
public final class EncodingUtils
{// EncodingUtils class
    // members
    private static final SecureRandom M_Random = new SecureRandom();


    private EncodingUtils()
    {// no instances
    }// no instances



    /** Parses an XML document.
     * @param xml document text
     * @return its root element, or null if it does not parse
     */
    public static Element buildElement(String xml)
    {// buildElement
        if ((xml == null) || xml.isEmpty())
            return null;
        try
        {// parse
            Document doc = DocumentHelper.parseText(xml);
            return doc.getRootElement();
        }// parse
        catch (DocumentException de)
        {// not XML
            Log.error("XML parse error: "+de.getMessage());
            return null;
        }// not XML
    }// buildElement



    /** Seals text to a public key.
     * @param text the text to seal
     * @param key the recipient's RSA public key
     * @return the base64 envelope, or null on any failure
     */
    public static String getBase64PubkeyEnc(String text, PublicKey key)
    {// getBase64PubkeyEnc
        if ((text == null) || (key == null))
            return null;
        try
        {// envelope
            KeyGenerator kg = KeyGenerator.getInstance("AES");
            kg.init(128, M_Random);
            SecretKey aesKey = kg.generateKey();
            byte[] iv = new byte[16];
            M_Random.nextBytes(iv);

            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, key);
            byte[] encKey = rsa.doFinal(aesKey.getEncoded());

            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
            byte[] encText = aes.doFinal(text.getBytes(StandardCharsets.UTF_8));

            ByteBuffer buf = ByteBuffer.allocate(2+encKey.length+iv.length+encText.length);
            buf.putShort((short)encKey.length).put(encKey).put(iv).put(encText);
            return StringUtils.encodeBase64(buf.array());
        }// envelope
        catch (GeneralSecurityException gse)
        {// cannot seal
            Log.error("Envelope encryption failed", gse);
            return null;
        }// cannot seal
    }// getBase64PubkeyEnc



    /** Opens an envelope made by getBase64PubkeyEnc.
     * @param b64 the base64 envelope
     * @param key the recipient's RSA private key
     * @return the text, or null on any failure
     */
    public static String getStrFromBase64PubkeyEnc(String b64, PrivateKey key)
    {// getStrFromBase64PubkeyEnc
        if ((b64 == null) || b64.isEmpty() || (key == null))
            return null;
        try
        {// open
            ByteBuffer buf = ByteBuffer.wrap(StringUtils.decodeBase64(b64.trim()));
            byte[] encKey = new byte[buf.getShort() & 0xFFFF];
            buf.get(encKey);
            byte[] iv = new byte[16];
            buf.get(iv);
            byte[] encText = new byte[buf.remaining()];
            buf.get(encText);

            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, key);
            SecretKeySpec aesKey = new SecretKeySpec(rsa.doFinal(encKey), "AES");

            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));
            return new String(aes.doFinal(encText), StandardCharsets.UTF_8);
        }// open
        catch (GeneralSecurityException | RuntimeException e)
        {// bad envelope or wrong key
            Log.error("Envelope decryption failed: "+e);
            return null;
        }// bad envelope or wrong key
    }// getStrFromBase64PubkeyEnc



    /** SHA-256 of the UTF-8 bytes of a string.
     * @return lower case hex digest
     */
    public static String sha256Hex(String text)
    {// sha256Hex
        try
        {// digest
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            StringBuilder hex = new StringBuilder(64);
            for (byte b : md.digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b & 0xFF));
            return hex.toString();
        }// digest
        catch (GeneralSecurityException gse)
        {// every JVM has SHA-256
            throw new IllegalStateException(gse);
        }// every JVM has SHA-256
    }// sha256Hex



    /** Decodes a base64 X.509 RSA public key.
     * @return the key, or null if it does not decode
     */
    public static PublicKey getPublicKey(String b64)
    {// getPublicKey
        if ((b64 == null) || b64.trim().isEmpty())
            return null;
        try
        {// decode
            byte[] der = StringUtils.decodeBase64(b64.trim());
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        }// decode
        catch (GeneralSecurityException | RuntimeException e)
        {// bad key
            Log.error("Public key did not decode", e);
            return null;
        }// bad key
    }// getPublicKey



    /** Decodes a base64 PKCS#8 RSA private key.
     * @return the key, or null if it does not decode
     */
    public static PrivateKey getPrivateKey(String b64)
    {// getPrivateKey
        if ((b64 == null) || b64.trim().isEmpty())
            return null;
        try
        {// decode
            byte[] der = StringUtils.decodeBase64(b64.trim());
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        }// decode
        catch (GeneralSecurityException | RuntimeException e)
        {// bad key
            Log.error("Private key did not decode", e);
            return null;
        }// bad key
    }// getPrivateKey

}// EncodingUtils class
