package com.nortanex.imclient.event;

import android.graphics.Bitmap;

/**
 * Hands a shown image to whoever reads QR codes.
 */
public class QrCodeEvent {
    public final Bitmap bitmap;

    public QrCodeEvent(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
