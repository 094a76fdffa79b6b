/*
 * Decrypts a stream of 8-byte blocks as it is read, using a cipher on two 32-bit halves with four
 * round keys derived from a 64-bit key, plus chaining against an IV in mode 3. Each read path
 * calls fillBlock, which loads and decrypts the next block once position reaches 8 and reads one
 * byte ahead so the final block's padding can be trimmed. Blocks must be consumed in order, as the
 * chain value and block counter advance per block.
 */
package com.selvarel.stream;

import j$.io.DesugarInputStream;
import j$.io.InputStreamRetargetInterface;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DecryptingInputStream extends FilterInputStream implements InputStreamRetargetInterface {

    /**
     * The product is about 40503, past the short range, so the cast wraps DELTA negative.
     */
    private final static short DELTA = (short) ((Math.sqrt(5) - 1)
                                                * Math.pow(2, 15));

    /**
     * Per cycle of maxCount blocks, only the first interval blocks are decrypted.
     */
    private final int interval;

    private final int maxCount;
    /**
     * Decrypted in place; bytes from position up to blockLength remain to be returned.
     */
    private byte[] block;

    /**
     * Mode 3 only: holds the IV, then the previous ciphertext block.
     */
    private byte[] chainValue;

    private byte[] savedBlock;

    private int blockLength;

    /**
     * Reaching 8 makes fillBlock load a block; starting at 8 forces the first load.
     */
    private int position;

    private int rounds;
    private int nextByte;

    private int blockCounter;
    private int mode;

    private int key0, key1, key2, key3;

    public DecryptingInputStream(InputStream istrm, int[] key, int cipher_algorithm, byte[] iv, int number_rounds,
                     int mode, int bblockstp, int ublockatp)
            throws IOException {

        super(new java.io.BufferedInputStream(istrm, 4*1024));

        this.nextByte = Integer.MAX_VALUE;
        this.blockCounter = 1;
        this.block = new byte[8];
        this.chainValue = new byte[8];
        this.savedBlock = new byte[8];
        this.position = 8;
        this.blockLength = 8;
        // For example, 3 gives 5 rounds and 20 gives 16.
        this.rounds = Math.min(Math.max(number_rounds, 5), 16);
        this.mode = mode;
        // mode 3 chains each block with the previous ciphertext block
        if (mode == 3) {
            // Mode 3 needs at least 8 IV bytes; other modes never read iv.
            System.arraycopy(iv, 0, this.chainValue, 0, 8);
        }

        /* Combine the two key words into one 64-bit value and derive
           the four round keys from it */

        long k1 = (key[0] & 0xffffffffl);
        // Masking stops sign extension, so key[1] = -1 cannot set the top word of k.
        long k2 = (key[1] & 0xffffffffl);
        long k = (k1 << 32) | k2;

        if (cipher_algorithm == 0) {
            this.key0 = (int) (k);
            this.key1 = (int) (k >> 32);
            // key2 is the high word of (k >> 3) * DELTA; key3 is the low word of (k >> 3) + DELTA.
            this.key2 = (int) (((k >> 3) * DELTA) >> 32);
            this.key3 = (int) ((k >> 3) + DELTA);
        } else {
            int kk = (int) (k);
            this.key0 = kk;
            this.key2 = kk * cipher_algorithm;
            this.key1 = kk ^ cipher_algorithm;
            this.key3 = (int) (k >> 32);
        }

        this.interval = bblockstp;
        this.maxCount = ublockatp;

    }

    public DecryptingInputStream(InputStream istrm, int[] key, int cipher_algorithm, byte[] iv, int number_rounds, int mode)
            throws IOException {
        // Equal defaults mean every block is decrypted.
        this(istrm, key, cipher_algorithm, iv, number_rounds, mode, 100, 100);

    }

    public int read() throws IOException {
        fillBlock();
        if (this.position >= this.blockLength)
            return -1;
        else
            return this.block[this.position++] & 0xff;
    }

    /**
     * Returns the bytes copied, -1 only if none, and 0 without reading when len is 0.
     */
    public int read(byte b[], int off, int len) throws IOException {
        int i = off;
        int lim = i + len;
        while (i < lim) {
            fillBlock();
            if (this.position >= this.blockLength)
                return i == off ? -1 : len - (lim - i);
            else
                b[i++] = this.block[this.position++];
        }
        return len;
    }

    public boolean markSupported() {
        return false;
    }

    /**
     * Skips by reading, so the chain value and block counter stay in step.
     */
    public long skip(long nbytes) throws IOException {
        long i = 0;
        while (i < nbytes) {
            if (read() == -1)
                break;
            i++;
        }
        return i;
    }

    /**
     * May block while loading, and counts only the bytes left in the current block.
     */
    public int available() throws IOException {
        fillBlock();
        return this.blockLength - this.position;
    }

    private void decryptBlock() {

        byte b0, b1, b2, b3, b4, b5, b6, b7;
        int g0, g1, g2, g3, g4, g5, g6, g7;
        int v0, v1;
        int round;

        // in chained mode keep the ciphertext block as the next chain value

        if (this.mode == 3)
            System.arraycopy(this.block, 0, this.savedBlock, 0,
                    this.block.length);

        b0 = this.block[0];
        b1 = this.block[1];
        b2 = this.block[2];
        b3 = this.block[3];
        b4 = this.block[4];
        b5 = this.block[5];
        b6 = this.block[6];
        b7 = this.block[7];

        // Big-endian halves; the masks drop the sign bits of negative bytes.
        g0 = (b0 << 24) & 0xff000000;
        g1 = (b1 << 16) & 0xff0000;
        g2 = (b2 << 8) & 0xff00;
        g3 = b3 & 0xff;
        g4 = (b4 << 24) & 0xff000000;
        g5 = (b5 << 16) & 0xff0000;
        g6 = (b6 << 8) & 0xff00;
        g7 = b7 & 0xff;

        v0 = (g0 + g1 + g2 + g3);
        v1 = (g4 + g5 + g6 + g7);

        // the ciphertext block is now in v0 and v1; run the rounds in reverse

        round = 0;
        while (round < rounds) {
            // The sum DELTA * (rounds - round) counts down: with 5 rounds it is 5, 4, 3, 2, then 1
            // times DELTA.
            v1 = v1 - (((v0 << 4) + key1) ^ (DELTA * (rounds - round) + v0) ^ ((v0 >>> 5) + key3));
            v0 = v0 - (((v1 << 4) + key0) ^ (DELTA * (rounds - round) + v1) ^ ((v1 >>> 5) + key2));
            round++;
        }

        this.block[0] = (byte) (v0 >> 24);
        this.block[1] = (byte) (v0 >> 16);
        this.block[2] = (byte) (v0 >> 8);
        this.block[3] = (byte) (v0);
        this.block[4] = (byte) (v1 >> 24);
        this.block[5] = (byte) (v1 >> 16);
        this.block[6] = (byte) (v1 >> 8);
        this.block[7] = (byte) (v1);

        // in chained mode undo the chaining and remember this ciphertext block

        if (this.mode == 3) {
            // The first block XORs with the IV; savedBlock then becomes the chain value for the
            // next.
            for (int i = 0; i < 8; i++)
                this.block[i] ^= this.chainValue[i];
            System.arraycopy(this.savedBlock, 0, this.chainValue, 0,
                    this.savedBlock.length);
        }
    }

    private int fillBlock() throws IOException {

        int num_bytes_read;

        /* nextByte holds the byte read ahead from the stream;
           Integer.MAX_VALUE means nothing has been read yet */

        if (this.nextByte == java.lang.Integer.MAX_VALUE) {
            // in.read returns -1..255, so the sentinel never clashes with data.
            this.nextByte = in.read();
        }

        /* Only read another block once the current one is used up */

        if (this.position == 9 - (1)) {

            /* the read-ahead byte is the first byte of the block; a
               missing or short block is an error */

            this.block[0] = (byte) (this.nextByte);
            // An empty source stream therefore throws on the first read.
            if (this.nextByte < 0)
                throw new IllegalStateException("unexpected block size");

            num_bytes_read = 1;
            // Repeats short reads until the block holds 8 bytes or the stream ends.
            do {
                int delta = in.read(this.block, num_bytes_read,
                        8 - num_bytes_read);
                if (delta <= 0) {
                    break;
                }
                num_bytes_read += delta;
            } while (num_bytes_read < 8);
            if (num_bytes_read < 8)
                throw new IllegalStateException("unexpected block size");

            /* When interval equals maxCount every block is decrypted;
               otherwise only the first interval blocks of each
               cycle of maxCount blocks are */
            if (interval == maxCount)
                decryptBlock();
            else {
                // With interval 2 and maxCount 5, blocks 1 and 2 of each five are decrypted and 3
                // to 5 are not.
                if (blockCounter <= interval) {
                    decryptBlock();
                }
                if (blockCounter < maxCount)
                    blockCounter++;
                else
                    blockCounter = 1;
            }

            // read ahead to detect the last block, whose last byte gives the padding length

            this.nextByte = in.read();
            this.position = 0;
            if (this.nextByte < 0) {
                // A padding byte of 3 leaves 5 bytes; 8 leaves none; above 8 throws.
                int padding = this.block[7] & 0xff;
                if (padding > this.block.length)
                    throw new IllegalStateException("unexpected block size");
                this.blockLength = this.block.length - padding;
            } else
                this.blockLength = this.block.length;
        }

        return this.blockLength;
    }

    @Override
    public long transferTo(OutputStream stream) {
        // Passes transferTo to DesugarInputStream with this stream as the source.
        return DesugarInputStream.transferTo(this, stream);
    }
}
