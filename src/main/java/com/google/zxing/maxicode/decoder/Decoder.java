package com.google.zxing.maxicode.decoder;

import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import java.util.Map;

/**
 * Decodes the codewords of a MaxiCode bit matrix, correcting errors with Reed-Solomon.
 */
public final class Decoder {

  private final ReedSolomonDecoder rsDecoder;

  public Decoder() {
    rsDecoder = new ReedSolomonDecoder(GenericGF.MAXICODE_FIELD_64);
  }
  /**
   * Reads the codewords from the bit matrix, corrects them and decodes the data codewords.
   *
   * @throws ChecksumException if error correction fails
   * @throws FormatException if the mode is not supported
   */
    public DecoderResult decode(BitMatrix bits, Map<DecodeHintType,?> hints)
      throws ChecksumException, FormatException {


    byte[] codewords = new BitMatrixParser(bits).readCodewords();
    // The primary block of 10 data and 10 error-correction codewords at offset 0 is corrected
    // first, because the mode is read from codeword 0.
    correctErrors(codewords, 0, 10, 10, 0);
    // The mode is the low 4 bits of the corrected first codeword; only modes 2 to 5 are accepted.
    int mode = codewords[0] & 0x0F;
    byte[] datawords;
    switch (mode) {
      case 2:
      case 3:
      case 4:
        // 124 codewords from offset 20 are corrected as two interleaved halves, each with 42 data
        // and 20 error-correction codewords.
        correctErrors(codewords, 20, 84, 40, 1);
        correctErrors(codewords, 20, 84, 40, 2);
        datawords = new byte[94];
        break;
      case 5:
        correctErrors(codewords, 20, 68, 56, 1);
        correctErrors(codewords, 20, 68, 56, 2);
        datawords = new byte[78];
        break;
      default:
        throw FormatException.getFormatInstance();
    }
    // Codewords 10 to 19 hold the primary error correction and are skipped, so modes 2 to 4 give
    // 10 + 84 = 94 datawords.
    System.arraycopy(codewords, 0, datawords, 0, 10);
    System.arraycopy(codewords, 20, datawords, 10, datawords.length - 10);

    return DecodedBitStreamParser.decode(datawords, mode);
  }


  /**
   * Corrects errors in a block of codewords in place.
   *
   * @param codewords the codewords
   * @param start the offset into the codewords array
   * @param dataCodewords the number of codewords used for data
   * @param ecCodewords the number of codewords used for error correction
   * @param mode 0 for all codewords, 1 for the even and 2 for the odd positions
   */
  private void correctErrors(byte[] codewords,
                             int start,
                             int dataCodewords,
                             int ecCodewords,
                             int mode) throws ChecksumException {
    int codewordCount = dataCodewords + ecCodewords;
    int divisor = mode == 0 ? 1 : 2;

    // Each half holds every second codeword, so 124 codewords give 124/2 = 62 entries.
    int[] codewordsInts = new int[codewordCount/divisor];
    for (int i = 0; i < codewordCount; i++) {
      if (mode == 0 || i % 2 == (mode - 1)) {
        codewordsInts[i / divisor] = codewords[i + start] & 0xFF;
      }
    }
    try {
      rsDecoder.decode(codewordsInts, ecCodewords / divisor);
    } catch (ReedSolomonException ignored) {
      throw ChecksumException.getChecksumInstance();
    }
    // Only data positions are written back; error-correction codewords keep their read values.
    for (int i = 0; i < dataCodewords; i++) {
      if (mode == 0 || i % 2 == (mode - 1)) {
        codewords[i + start] = (byte) codewordsInts[i / divisor];
      }
    }
  }
}
