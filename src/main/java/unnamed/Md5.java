/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex characters. hash pads the
 * text into 32-bit little-endian words with toWordArray. It runs each 16-word block through four
 * rounds built from roundF, roundG, roundH and roundI, and adds each block's result into the
 * running state. Only the low 8 bits of each char are used, so the result equals MD5 over the
 * text's bytes only when every char is below 256.
 */
package unnamed;

public class Md5 {
    /**
     * Lookup table that maps a nibble from 0 to 15 to its hex digit.
     */
    String hexDigits = "0123456789abcdef";

    /**
     * Writes the four bytes of n lowest first, each as high nibble then low nibble, so 0x12345678
     * becomes "78563412". This byte order is what makes the final string read as the MD5 digest.
     */
    private String toHex(int n) {
        String hex = "";
        for (int i = 0; i <= 3; i++) {
            int shift = i * 8;
            hex = hex
                    + hexDigits.charAt((n >> (shift + 4)) & 0xF)
                    + hexDigits.charAt((n >> shift) & 0xF);
        }
        return hex;
    }

    /**
     * Packs the low byte of each char into words, four per word, with the first char in the lowest
     * byte. It then appends a 0x80 byte and stores the bit length in the second-to-last word of
     * the final 64-byte block.
     */
    private int[] toWordArray(String text) {
        int pos = 0;
        int numChars = text.length();
        int paddedLength = numChars + 8;
        // The block count leaves room for the 0x80 byte and the 8-byte length. For 3 chars, ((3 +
        // 8) >> 6) + 1 = 1 block of 16 words; 55 chars still fit in one block, and 56 chars need
        // two.
        int blockCount = (paddedLength >> 6) + 1;
        int wordCount = blockCount * 16;
        int[] words = new int[wordCount];
        for (int i = 0; i < wordCount; i++) {
            words[i] = 0;
        }
        while (pos < numChars) {
            int wordIndex = pos >> 2;
            int shift = (pos % 4) * 8;
            words[wordIndex] = words[wordIndex] | ((text.charAt(pos) & 0xFF) << shift);
            pos++;
        }
        int wordIndex = pos >> 2;
        int shift = (pos % 4) * 8;
        // The 0x80 marker goes in the byte right after the text; for 3 chars that is word 0, shift
        // 24.
        words[wordIndex] = words[wordIndex] | (0x80 << shift);
        // Only the low 32 bits of the bit length are stored, and the last word stays 0. For 3
        // chars the stored value is 24.
        words[blockCount * 16 - 2] = numChars * 8;
        return words;
    }

    /**
     * Each step adds the round function, the message word and the constant to a, rotates the sum
     * left by s, and adds b. F takes bits of c where b is 1 and bits of d where b is 0.
     */
    private int roundF(int a, int b, int c, int d, int x, int s, int ac) {
        a = unsignedAdd(a, unsignedAdd(unsignedAdd(b & c | ~b & d, x), ac));
        return unsignedAdd(rotateLeft(a, s), b);
    }

    /**
     * G takes bits of b where d is 1 and bits of c where d is 0.
     */
    private int roundG(int a, int b, int c, int d, int x, int s, int ac) {
        a = unsignedAdd(a, unsignedAdd(unsignedAdd(b & d | c & ~d, x), ac));
        return unsignedAdd(rotateLeft(a, s), b);
    }

    /**
     * H is the bitwise parity of b, c and d.
     */
    private int roundH(int a, int b, int c, int d, int x, int s, int ac) {
        a = unsignedAdd(a, unsignedAdd(unsignedAdd(b ^ c ^ d, x), ac));
        return unsignedAdd(rotateLeft(a, s), b);
    }

    /**
     * I XORs c with (b OR NOT d).
     */
    private int roundI(int a, int b, int c, int d, int x, int s, int ac) {
        a = unsignedAdd(a, unsignedAdd(unsignedAdd(c ^ (b | ~d), x), ac));
        return unsignedAdd(rotateLeft(a, s), b);
    }

    /**
     * Adds the low 31 bits of each operand, then flips the top bit when exactly one operand had it
     * set. The result equals ordinary wrapping 32-bit addition; for example, 0x80000000 +
     * 0x80000000 gives 0 + 0 with no flip, so 0.
     */
    private int unsignedAdd(int first, int second) {
        int result = (first & 0x7FFFFFFF) + (second & 0x7FFFFFFF);
        if ((first & 0x80000000) != (second & 0x80000000)) {
            result = result ^ 0x80000000;
        }
        return result;
    }

    /**
     * Uses an unsigned shift for the bits that wrap around, so a negative value does not fill them
     * with ones. s is always between 4 and 23 here.
     */
    private int rotateLeft(int value, int bits) {
        return (value << bits) | (value >>> (32 - bits));
    }

    public String hash(String str) {
        int[] x = toWordArray(str);
        // a to d start from the MD5 initial state, whose values the algorithm fixes.
        int a = 0x67452301;
        int b = 0xEFCDAB89;
        int c = 0x98BADCFE;
        int d = 0x10325476;

        // Left-rotation amounts for each step; each round cycles through its own four values.
        int s11 = 7;
        int s12 = 12;
        int s13 = 17;
        int s14 = 22;
        int s21 = 5;
        int s22 = 9;
        int s23 = 14;
        int s24 = 20;
        int s31 = 4;
        int s32 = 11;
        int s33 = 16;
        int s34 = 23;
        int s41 = 6;
        int s42 = 10;
        int s43 = 15;
        int s44 = 21;

        // x.length is always a multiple of 16, so each pass reads exactly one block.
        for (int chunkStart = 0; chunkStart < x.length; chunkStart += 16) {
            // The state from before this block is saved so it can be added back after the 64
            // steps.
            int aa = a;
            int bb = b;
            int cc = c;
            int dd = d;

            // The registers rotate roles from step to step. Round 1 reads words 0 to 15 in order;
            // round 2 starts at 1 and steps by 5, round 3 starts at 5 and steps by 3, and round 4
            // starts at 0 and steps by 7, all modulo 16.
            a = roundF(a, b, c, d, x[0 + chunkStart], s11, 0xD76AA478);               // 1
            d = roundF(d, a, b, c, x[1 + chunkStart], s12, 0xE8C7B756);          // 2
            c = roundF(c, d, a, b, x[2 + chunkStart], s13, 0x242070DB);          // 3
            b = roundF(b, c, d, a, x[3 + chunkStart], s14, 0xC1BDCEEE);         // 4
            a = roundF(a, b, c, d, x[4 + chunkStart], s11, 0xF57C0FAF);          // 5
            d = roundF(d, a, b, c, x[5 + chunkStart], s12, 0x4787C62A);          // 6
            c = roundF(c, d, a, b, x[6 + chunkStart], s13, 0xA8304613);          // 7
            b = roundF(b, c, d, a, x[7 + chunkStart], s14, 0xFD469501);         // 8
            a = roundF(a, b, c, d, x[8 + chunkStart], s11, 0x698098D8);          // 9
            d = roundF(d, a, b, c, x[9 + chunkStart], s12, 0x8B44F7AF);          // 10
            c = roundF(c, d, a, b, x[10 + chunkStart], s13, 0xFFFF5BB1);         // 11
            b = roundF(b, c, d, a, x[11 + chunkStart], s14, 0x895CD7BE);        // 12
            a = roundF(a, b, c, d, x[12 + chunkStart], s11, 0x6B901122);         // 13
            d = roundF(d, a, b, c, x[13 + chunkStart], s12, 0xFD987193);         // 14
            c = roundF(c, d, a, b, x[14 + chunkStart], s13, 0xA679438E);         // 15
            b = roundF(b, c, d, a, x[15 + chunkStart], s14, 0x49B40821);        // 16

            // Round 2
            a = roundG(a, b, c, d, x[1 + chunkStart], s21, 0xF61E2562);          // 17
            d = roundG(d, a, b, c, x[6 + chunkStart], s22, 0xC040B340);          // 18
            c = roundG(c, d, a, b, x[11 + chunkStart], s23, 0x265E5A51);         // 19
            b = roundG(b, c, d, a, x[0 + chunkStart], s24, 0xE9B6C7AA);         // 20
            a = roundG(a, b, c, d, x[5 + chunkStart], s21, 0xD62F105D);          // 21
            d = roundG(d, a, b, c, x[10 + chunkStart], s22, 0x2441453);          // 22
            c = roundG(c, d, a, b, x[15 + chunkStart], s23, 0xD8A1E681);         // 23
            b = roundG(b, c, d, a, x[4 + chunkStart], s24, 0xE7D3FBC8);         // 24
            a = roundG(a, b, c, d, x[9 + chunkStart], s21, 0x21E1CDE6);          // 25
            d = roundG(d, a, b, c, x[14 + chunkStart], s22, 0xC33707D6);         // 26
            c = roundG(c, d, a, b, x[3 + chunkStart], s23, 0xF4D50D87);          // 27
            b = roundG(b, c, d, a, x[8 + chunkStart], s24, 0x455A14ED);         // 28
            a = roundG(a, b, c, d, x[13 + chunkStart], s21, 0xA9E3E905);         // 29
            d = roundG(d, a, b, c, x[2 + chunkStart], s22, 0xFCEFA3F8);          // 30
            c = roundG(c, d, a, b, x[7 + chunkStart], s23, 0x676F02D9);          // 31
            b = roundG(b, c, d, a, x[12 + chunkStart], s24, 0x8D2A4C8A);        // 32

            // Round 3
            a = roundH(a, b, c, d, x[5 + chunkStart], s31, 0xFFFA3942);          // 33
            d = roundH(d, a, b, c, x[8 + chunkStart], s32, 0x8771F681);          // 34
            c = roundH(c, d, a, b, x[11 + chunkStart], s33, 0x6D9D6122);         // 35
            b = roundH(b, c, d, a, x[14 + chunkStart], s34, 0xFDE5380C);        // 36
            a = roundH(a, b, c, d, x[1 + chunkStart], s31, 0xA4BEEA44);          // 37
            d = roundH(d, a, b, c, x[4 + chunkStart], s32, 0x4BDECFA9);          // 38
            c = roundH(c, d, a, b, x[7 + chunkStart], s33, 0xF6BB4B60);          // 39
            b = roundH(b, c, d, a, x[10 + chunkStart], s34, 0xBEBFBC70);         // 40
            a = roundH(a, b, c, d, x[13 + chunkStart], s31, 0x289B7EC6);         // 41
            d = roundH(d, a, b, c, x[0 + chunkStart], s32, 0xEAA127FA);          // 42
            c = roundH(c, d, a, b, x[3 + chunkStart], s33, 0xD4EF3085);          // 43
            b = roundH(b, c, d, a, x[6 + chunkStart], s34, 0x4881D05);          // 44
            a = roundH(a, b, c, d, x[9 + chunkStart], s31, 0xD9D4D039);          // 45
            d = roundH(d, a, b, c, x[12 + chunkStart], s32, 0xE6DB99E5);         // 46
            c = roundH(c, d, a, b, x[15 + chunkStart], s33, 0x1FA27CF8);         // 47
            b = roundH(b, c, d, a, x[2 + chunkStart], s34, 0xC4AC5665);         // 48

            // Round 4
            a = roundI(a, b, c, d, x[0 + chunkStart], s41, 0xF4292244);          // 49
            d = roundI(d, a, b, c, x[7 + chunkStart], s42, 0x432AFF97);          // 50
            c = roundI(c, d, a, b, x[14 + chunkStart], s43, 0xAB9423A7);         // 51
            b = roundI(b, c, d, a, x[5 + chunkStart], s44, 0xFC93A039);         // 52
            a = roundI(a, b, c, d, x[12 + chunkStart], s41, 0x655B59C3);         // 53
            d = roundI(d, a, b, c, x[3 + chunkStart], s42, 0x8F0CCC92);          // 54
            c = roundI(c, d, a, b, x[10 + chunkStart], s43, 0xFFEFF47D);         // 55
            b = roundI(b, c, d, a, x[1 + chunkStart], s44, 0x85845DD1);         // 56
            a = roundI(a, b, c, d, x[8 + chunkStart], s41, 0x6FA87E4F);          // 57
            d = roundI(d, a, b, c, x[15 + chunkStart], s42, 0xFE2CE6E0);         // 58
            c = roundI(c, d, a, b, x[6 + chunkStart], s43, 0xA3014314);          // 59
            b = roundI(b, c, d, a, x[13 + chunkStart], s44, 0x4E0811A1);        // 60
            a = roundI(a, b, c, d, x[4 + chunkStart], s41, 0xF7537E82);          // 61
            d = roundI(d, a, b, c, x[11 + chunkStart], s42, 0xBD3AF235);         // 62
            c = roundI(c, d, a, b, x[2 + chunkStart], s43, 0x2AD7D2BB);          // 63
            b = roundI(b, c, d, a, x[9 + chunkStart], s44, 0xEB86D391);         // 64

            // The block's result is added to the saved state, and the sum carries forward into the
            // next block.
            a = unsignedAdd(a, aa);
            b = unsignedAdd(b, bb);
            c = unsignedAdd(c, cc);
            d = unsignedAdd(d, dd);
        }
        // The digest is a, b, c and d in that order, each written low byte first by toHex.
        return new StringBuffer()
                .append(toHex(a)).append(toHex(b))
                .append(toHex(c)).append(toHex(d))
                .toString();
    }

}
