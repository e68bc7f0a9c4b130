/*
 * Builds a new EncryptedFileDataSource each time ExoPlayer asks for one. Every source gets the
 * key, IV and transfer listener held here but makes its own cipher on open, so sources never share
 * counter state.
 */
package com.calravel.smartup.helper;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes EncryptedFileDataSources for one downloaded video, all with the same key and IV and the
 * same transfer listener.
 */
public class EncryptedFileDataSourceFactory implements DataSource.Factory {

    /**
     * Used only to name the transformation; it is never initialized or run here.
     */
    private final Cipher mCipher;
    private final SecretKeySpec mSecretKeySpec;
    private final IvParameterSpec mIvParameterSpec;
    private final TransferListener mTransferListener;

    /**
     * cipher may be null (its init failed in the caller); it only names the transformation.
     */
    public EncryptedFileDataSourceFactory(Cipher cipher, SecretKeySpec secretKeySpec,
                                          IvParameterSpec ivParameterSpec, TransferListener listener) {
        mCipher = cipher;
        mSecretKeySpec = secretKeySpec;
        mIvParameterSpec = ivParameterSpec;
        mTransferListener = listener;
    }

    @Override
    public EncryptedFileDataSource createDataSource() {
        // Cipher.getAlgorithm returns the transformation the cipher was created with, so a given
        // cipher passes on its full mode and padding.
        EncryptedFileDataSource dataSource = new EncryptedFileDataSource(
                mCipher == null ? EncryptedFileDataSource.AES_TRANSFORMATION : mCipher.getAlgorithm(),
                mSecretKeySpec, mIvParameterSpec);
        // The listener is optional; without it the sources report to no one.
        if (mTransferListener != null) {
            dataSource.addTransferListener(mTransferListener);
        }
        return dataSource;
    }
}
