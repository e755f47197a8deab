package com.zallador.sensitiveuserinputview;

import android.support.annotation.NonNull;

import java.util.Arrays;

/**
 * Chars of sensitive input (a PIN) that, unlike a String, can be erased once used.
 */
public class SecureString {
    private final char[] chars;

    public SecureString(@NonNull char[] chars) {
        // The array is kept, not copied: erasing clears the caller's array too.
        this.chars = chars;
    }

    /**
     * Returns the chars themselves, not a copy: {@link #erase()} clears them.
     */
    @NonNull
    public char[] getChars() {
        return chars;
    }

    /**
     * Overwrites every char with '\0'.
     */
    public void erase() {
        // Strings built from these chars keep their own copy and are not cleared.
        Arrays.fill(chars, '\0');
    }
}
