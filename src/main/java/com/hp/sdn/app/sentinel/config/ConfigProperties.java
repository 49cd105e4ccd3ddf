/*
 * Keeps the application settings in an in-memory java.util.Properties. The constructor fills it
 * from the data directory, the getters and setters work only on that copy, and nothing reaches
 * disk until commit() writes it through a temporary file. An encrypted entry is an ordinary string
 * property whose text is Base64 of a random IV followed by the AES-GCM output, so getAs on such a
 * name returns the encoded text. key() loads or creates the AES key on the first encrypt or
 * decrypt and caches it. Every method that touches the properties or the key, except the
 * constructor, is synchronized on the instance.
 */
package com.hp.sdn.app.sentinel.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application settings: a properties file in the data directory, written by {@link #commit()}.
 * Encrypted values are stored AES-GCM encrypted (Base64 of IV and cipher text) with a key kept
 * in the data directory, created on first use; only {@link #getEncryptedString} decrypts them.
 */
public class ConfigProperties {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigProperties.class);

    private static final String FILE_NAME = "sentinel.properties";
    private static final String KEY_FILE_NAME = "sentinel.key";
    /**
     * Each stored cipher text is prefixed with an IV of this many bytes, and decryption reads back
     * exactly this many leading bytes, so changing it makes existing encrypted values unreadable.
     */
    private static final int IV_LEN = 12;
    /**
     * GCM appends a tag of this size (16 bytes) to the cipher text, so a stored value is 12 +
     * plaintext length + 16 bytes before Base64.
     */
    private static final int TAG_BITS = 128;

    private final Path file;
    private final Path keyFile;
    private final Properties props = new Properties();
    /**
     * Null until key() first reads or creates the key file; after that every encryption and
     * decryption reuses it.
     */
    private SecretKey key;

    /** Loads the settings from the data directory, if the file exists. */
    public ConfigProperties() {
        // The directory is resolved once here, so later changes to the system property do not move
        // this instance's files.
        File dir = dataDirectory();
        file = new File(dir, FILE_NAME).toPath();
        keyFile = new File(dir, KEY_FILE_NAME).toPath();
        // A missing file is not an error: the settings start empty and every getter returns its
        // default until values are set.
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Unable to read " + file + ": " + e.getMessage(), e);
            }
        }
    }

    /** The properties file; it exists once the settings were first committed. */
    public Path getFile() {
        return file;
    }

    /** The data directory: system property {@code sentinel.data.dir}, by default {@code <tmpdir>/sentinel-data}. */
    public static File dataDirectory() {
        return new File(System.getProperty("sentinel.data.dir",
                new File(System.getProperty("java.io.tmpdir"), "sentinel-data").getPath()));
    }

    /** Returns the value as the given type (String, Boolean, Integer, Long or Object), or the default if absent. */
    public synchronized <T> T getAs(String name, Class<T> type, T defaultValue) {
        String value = props.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        Object converted;
        // Object is handled like String, so the caller gets the raw text.
        if (type == String.class || type == Object.class) {
            converted = value;
        } else if (type == Boolean.class) {
            // Boolean.valueOf never throws: only "true" in any letter case gives true, so "yes" or
            // "1" read as false.
            converted = Boolean.valueOf(value);
        } else if (type == Integer.class) {
            // Blanks around the number are trimmed, so " 42 " gives 42. Text that is still not a
            // number throws NumberFormatException to the caller instead of returning the default.
            converted = Integer.valueOf(value.trim());
        } else if (type == Long.class) {
            converted = Long.valueOf(value.trim());
        } else {
            throw new IllegalArgumentException("Unsupported property type " + type.getName());
        }
        return type.cast(converted);
    }

    /** Sets the value, stored as its string form. */
    public synchronized void setProperty(String name, Object value) {
        // String.valueOf turns a null value into the text "null", which later reads back as that
        // string and not as absent; clearProperty removes a setting.
        props.setProperty(name, String.valueOf(value));
    }

    /** Stores the value encrypted. */
    public synchronized void setEncryptedProperty(String name, String value) {
        try {
            byte[] iv = new byte[IV_LEN];
            // A fresh random IV on every call, so storing the same value twice gives different
            // text and no IV is reused under the key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] enc = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The layout is IV, then cipher text with tag: a 5-byte value gives 12 + 5 + 16 = 33
            // bytes, encoded as 44 Base64 characters.
            byte[] all = ByteBuffer.allocate(IV_LEN + enc.length).put(iv).put(enc).array();
            props.setProperty(name, Base64.getEncoder().encodeToString(all));
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Unable to encrypt property " + name, e);
        }
    }

    /** Returns the decrypted value, or the default if absent. */
    public synchronized String getEncryptedString(String name, String defaultValue) {
        String value = props.getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            byte[] all = Base64.getDecoder().decode(value);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read from the first IV_LEN bytes and only the remaining bytes are
            // decrypted, matching the layout written by setEncryptedProperty.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, all, 0, IV_LEN));
            byte[] plain = cipher.doFinal(all, IV_LEN, all.length - IV_LEN);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            throw new IllegalStateException("Property " + name + " is not an encrypted value", e);
        }
    }

    /**
     * Removes the setting in memory only; it stays in the file until commit().
     */
    public synchronized void clearProperty(String name) {
        props.remove(name);
    }

    /** Writes the settings to the properties file. */
    public synchronized void commit() {
        try {
            Files.createDirectories(file.getParent());
            // Writing a sibling temp file and then moving it over the real one means a reader
            // never sees a half-written properties file.
            Path tmp = file.resolveSibling(FILE_NAME + ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp)) {
                props.store(out, "Network Protector settings");
            }
            // ATOMIC_MOVE makes the replacement a single rename. A file system that cannot do this
            // raises an IOException, which is reported like a write error.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to write " + file + ": " + e.getMessage(), e);
        }
    }

    private SecretKey key() throws IOException, GeneralSecurityException {
        if (key == null) {
            if (Files.exists(keyFile)) {
                // The file holds the raw bytes written below, and its length decides the AES key
                // size.
                key = new SecretKeySpec(Files.readAllBytes(keyFile), "AES");
            } else {
                KeyGenerator gen = KeyGenerator.getInstance("AES");
                gen.init(128);
                key = gen.generateKey();
                Files.createDirectories(keyFile.getParent());
                Files.write(keyFile, key.getEncoded());
                // Restricts the key file to its owner where POSIX permissions exist; elsewhere
                // only a debug line is logged.
                try {
                    Files.setPosixFilePermissions(keyFile, PosixFilePermissions.fromString("rw-------"));
                } catch (UnsupportedOperationException e) {
                    LOG.debug("Cannot restrict permissions of {}", keyFile);
                }
                LOG.info("Created settings encryption key {}", keyFile);
            }
        }
        return key;
    }
}
