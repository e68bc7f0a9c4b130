/*
 * Plays a local AES/CTR encrypted file by decrypting it as ExoPlayer reads. open seeks the file
 * and builds a cipher whose counter starts at the block holding the requested position, then works
 * out how many bytes may be read. read decrypts each chunk in place in the caller's buffer and
 * counts down that budget, and close releases the file. The transfer callbacks from BaseDataSource
 * fire in order: initializing, started, bytes transferred, ended. Calls must go open, read any
 * number of times, then close.
 */
package com.calravel.smartup.helper;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads a local file encrypted with AES/CTR/NoPadding and returns the plain bytes. CTR lets it
 * start at any byte: the counter is advanced to the block holding dataSpec.position and the
 * keystream bytes before the position within that block are discarded.
 */
public class EncryptedFileDataSource extends BaseDataSource {

    /**
     * Package-private so the factory can fall back to it when no cipher is given.
     */
    static final String AES_TRANSFORMATION = "AES/CTR/NoPadding";
    /**
     * The CTR counter counts 16-byte blocks, so positions are split into block count and offset.
     */
    private static final int AES_BLOCK_SIZE = 16;

    private final String mTransformation;
    private final SecretKeySpec mSecretKeySpec;
    private final IvParameterSpec mIvParameterSpec;

    @Nullable private Uri mUri;
    @Nullable private RandomAccessFile mFile;
    @Nullable private Cipher mCipher;
    /**
     * Keeps reads within the requested range and the end of the file.
     */
    private long mBytesRemaining;
    /**
     * Guards transferEnded, so a close after a failed open does not report an end.
     */
    private boolean mOpened;

    public EncryptedFileDataSource(String transformation, SecretKeySpec secretKeySpec,
                                   IvParameterSpec ivParameterSpec) {
        super(/* isNetwork= */ false);
        mTransformation = transformation;
        mSecretKeySpec = secretKeySpec;
        mIvParameterSpec = ivParameterSpec;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        mUri = dataSpec.uri;
        transferInitializing(dataSpec);
        // The URI's path is opened as a file path, so the URI must point to a local file.
        mFile = new RandomAccessFile(dataSpec.uri.getPath(), "r");
        long position = dataSpec.position;
        long fileLength = mFile.length();
        // A position equal to the length is allowed and gives zero readable bytes.
        if (position > fileLength) {
            throw new DataSourceException(DataSourceException.POSITION_OUT_OF_RANGE);
        }
        mFile.seek(position);
        try {
            // A fresh Cipher per open: sources of one factory must not share cipher state.
            mCipher = Cipher.getInstance(mTransformation);
            // Example: position 100 gives block 6 (bytes 96 to 111), so the counter starts at IV +
            // 6.
            mCipher.init(Cipher.DECRYPT_MODE, mSecretKeySpec,
                    new IvParameterSpec(advanceCounter(mIvParameterSpec.getIV(), position / AES_BLOCK_SIZE)));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        // Continuing the example, 100 % 16 = 4 keystream bytes are skipped to reach byte 100.
        int skip = (int) (position % AES_BLOCK_SIZE);
        if (skip > 0) {
            // The keystream does not depend on the input, so any bytes advance it.
            mCipher.update(new byte[skip]);
        }
        // Example: a 1000-byte file at position 100 gives 900 bytes when length is unset, or 50
        // when 50 were asked for.
        mBytesRemaining = dataSpec.length == C.LENGTH_UNSET ? fileLength - position
                : Math.min(dataSpec.length, fileLength - position);
        mOpened = true;
        transferStarted(dataSpec);
        return mBytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // A zero-length request returns 0 before the end check, as DataSource requires.
        if (readLength == 0) {
            return 0;
        }
        if (mBytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        // Never reads past the budget; the min is at most readLength, so the cast cannot overflow.
        int bytesRead = mFile.read(buffer, offset, (int) Math.min(mBytesRemaining, readLength));
        // End of file before the budget is used up means the file shrank after open.
        if (bytesRead == -1) {
            throw new EOFException();
        }
        try {
            // CTR output has the same length as its input, so decrypting over the same bytes in
            // the buffer is possible.
            mCipher.update(buffer, offset, bytesRead, buffer, offset);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        mBytesRemaining -= bytesRead;
        bytesTransferred(bytesRead);
        return bytesRead;
    }

    @Nullable
    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public void close() throws IOException {
        // Clearing the cipher ensures a reopen builds a new counter for its position.
        mUri = null;
        mCipher = null;
        try {
            if (mFile != null) {
                mFile.close();
            }
        } finally {
            mFile = null;
            // Reported once per open, even if closing the file throws.
            if (mOpened) {
                mOpened = false;
                transferEnded();
            }
        }
    }

    /**
     * Adds blocks to the IV read as a 128-bit big-endian counter, as CTR mode counts.
     */
    private static byte[] advanceCounter(byte[] iv, long blocks) {
        // Cloned so the IV kept by the source stays at the start of the file.
        byte[] counter = iv.clone();
        long carry = blocks;
        // Adds byte by byte from the last byte and stops once nothing is left to carry. A carry
        // past the first byte is dropped, so the counter wraps around.
        for (int i = counter.length - 1; i >= 0 && carry != 0; i--) {
            // Example: last byte 0xFF plus 1 gives sum 0x100, which stores 0x00 and carries 1 into
            // the next byte.
            long sum = (counter[i] & 0xFF) + (carry & 0xFF);
            counter[i] = (byte) sum;
            carry = (carry >>> 8) + (sum >>> 8);
        }
        return counter;
    }
}
