package com.zallador.sensitiveuserinputview.interfaces;

import android.support.annotation.NonNull;

import com.zallador.sensitiveuserinputview.SecureString;

/**
 * Notified when every digit of the PIN has been entered.
 */
public interface OnPinEnteredListener {
    /**
     * The test erases pin and resets the view from within this call.
     */
    void onPinEntered(@NonNull SecureString pin);
}
