/*
 * Stand-in for SQLCipher for Android (net.sqlcipher.Cursor). SQLCipher's native library exists only for Android
 * ABIs, so this stand-in keeps the data as PLAIN SQLite (android.database.sqlite): nothing is encrypted.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
