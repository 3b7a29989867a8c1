package unnamed;

public class Md5 {
    String hexDigits = "0123456789abcdef";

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

    private int[] toWordArray(String text) {
        int pos = 0;
        int numChars = text.length();
        int numWordArray1 = numChars + 8;
        int numWordArray2 = (numWordArray1 >> 6) + 1;
        int wordCount = numWordArray2 * 16;
        int[] words = new int[wordCount];
        for (int i = 0; i < wordCount; i++) {
            words[i] = 0;
        }
        while (pos < numChars) {
            int posByte = pos >> 2;
            int shift = (pos % 4) * 8;
            words[posByte] = words[posByte] | ((text.charAt(pos) & 0xFF) << shift);
            pos++;
        }
        int posByte = pos >> 2;
        int shift = (pos % 4) * 8;
        words[posByte] = words[posByte] | (0x80 << shift);
        words[numWordArray2 * 16 - 2] = numChars * 8;
        return words;
    }

    private int roundF(int a, int b, int c, int d, int x, int s, int ac) {
        a = unsigned_add(a, unsigned_add(unsigned_add(b & c | ~b & d, x), ac));
        return unsigned_add(rotate_left(a, s), b);
    }

    private int roundG(int a, int b, int c, int d, int x, int s, int ac) {
        a = unsigned_add(a, unsigned_add(unsigned_add(b & d | c & ~d, x), ac));
        return unsigned_add(rotate_left(a, s), b);
    }

    private int roundH(int a, int b, int c, int d, int x, int s, int ac) {
        a = unsigned_add(a, unsigned_add(unsigned_add(b ^ c ^ d, x), ac));
        return unsigned_add(rotate_left(a, s), b);
    }

    private int roundI(int a, int b, int c, int d, int x, int s, int ac) {
        a = unsigned_add(a, unsigned_add(unsigned_add(c ^ (b | ~d), x), ac));
        return unsigned_add(rotate_left(a, s), b);
    }

    private int unsigned_add(int first, int second) {
        int result = (first & 0x7FFFFFFF) + (second & 0x7FFFFFFF);
        if ((first & 0x80000000) != (second & 0x80000000)) {
            result = result ^ 0x80000000;
        }
        return result;
    }

    private int rotate_left(int value, int bits) {
        return (value << bits) | (value >>> (32 - bits));
    }

    public String hash(String str) {
        int[] x = toWordArray(str);
        int w = 0x67452301;
        int x1 = 0xEFCDAB89;
        int y = 0x98BADCFE;
        int z = 0x10325476;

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

        for (int chunkStart = 0; chunkStart < x.length; chunkStart += 16) {
            int aa = w;
            int bb = x1;
            int cc = y;
            int dd = z;

            w = roundF(w, x1, y, z, x[0 + chunkStart], s11, 0xD76AA478);               // 1
            z = roundF(z, w, x1, y, x[1 + chunkStart], s12, 0xE8C7B756);          // 2
            y = roundF(y, z, w, x1, x[2 + chunkStart], s13, 0x242070DB);          // 3
            x1 = roundF(x1, y, z, w, x[3 + chunkStart], s14, 0xC1BDCEEE);         // 4
            w = roundF(w, x1, y, z, x[4 + chunkStart], s11, 0xF57C0FAF);          // 5
            z = roundF(z, w, x1, y, x[5 + chunkStart], s12, 0x4787C62A);          // 6
            y = roundF(y, z, w, x1, x[6 + chunkStart], s13, 0xA8304613);          // 7
            x1 = roundF(x1, y, z, w, x[7 + chunkStart], s14, 0xFD469501);         // 8
            w = roundF(w, x1, y, z, x[8 + chunkStart], s11, 0x698098D8);          // 9
            z = roundF(z, w, x1, y, x[9 + chunkStart], s12, 0x8B44F7AF);          // 10
            y = roundF(y, z, w, x1, x[10 + chunkStart], s13, 0xFFFF5BB1);         // 11
            x1 = roundF(x1, y, z, w, x[11 + chunkStart], s14, 0x895CD7BE);        // 12
            w = roundF(w, x1, y, z, x[12 + chunkStart], s11, 0x6B901122);         // 13
            z = roundF(z, w, x1, y, x[13 + chunkStart], s12, 0xFD987193);         // 14
            y = roundF(y, z, w, x1, x[14 + chunkStart], s13, 0xA679438E);         // 15
            x1 = roundF(x1, y, z, w, x[15 + chunkStart], s14, 0x49B40821);        // 16

            // Round 2
            w = roundG(w, x1, y, z, x[1 + chunkStart], s21, 0xF61E2562);          // 17
            z = roundG(z, w, x1, y, x[6 + chunkStart], s22, 0xC040B340);          // 18
            y = roundG(y, z, w, x1, x[11 + chunkStart], s23, 0x265E5A51);         // 19
            x1 = roundG(x1, y, z, w, x[0 + chunkStart], s24, 0xE9B6C7AA);         // 20
            w = roundG(w, x1, y, z, x[5 + chunkStart], s21, 0xD62F105D);          // 21
            z = roundG(z, w, x1, y, x[10 + chunkStart], s22, 0x2441453);          // 22
            y = roundG(y, z, w, x1, x[15 + chunkStart], s23, 0xD8A1E681);         // 23
            x1 = roundG(x1, y, z, w, x[4 + chunkStart], s24, 0xE7D3FBC8);         // 24
            w = roundG(w, x1, y, z, x[9 + chunkStart], s21, 0x21E1CDE6);          // 25
            z = roundG(z, w, x1, y, x[14 + chunkStart], s22, 0xC33707D6);         // 26
            y = roundG(y, z, w, x1, x[3 + chunkStart], s23, 0xF4D50D87);          // 27
            x1 = roundG(x1, y, z, w, x[8 + chunkStart], s24, 0x455A14ED);         // 28
            w = roundG(w, x1, y, z, x[13 + chunkStart], s21, 0xA9E3E905);         // 29
            z = roundG(z, w, x1, y, x[2 + chunkStart], s22, 0xFCEFA3F8);          // 30
            y = roundG(y, z, w, x1, x[7 + chunkStart], s23, 0x676F02D9);          // 31
            x1 = roundG(x1, y, z, w, x[12 + chunkStart], s24, 0x8D2A4C8A);        // 32

            // Round 3
            w = roundH(w, x1, y, z, x[5 + chunkStart], s31, 0xFFFA3942);          // 33
            z = roundH(z, w, x1, y, x[8 + chunkStart], s32, 0x8771F681);          // 34
            y = roundH(y, z, w, x1, x[11 + chunkStart], s33, 0x6D9D6122);         // 35
            x1 = roundH(x1, y, z, w, x[14 + chunkStart], s34, 0xFDE5380C);        // 36
            w = roundH(w, x1, y, z, x[1 + chunkStart], s31, 0xA4BEEA44);          // 37
            z = roundH(z, w, x1, y, x[4 + chunkStart], s32, 0x4BDECFA9);          // 38
            y = roundH(y, z, w, x1, x[7 + chunkStart], s33, 0xF6BB4B60);          // 39
            x1 = roundH(x1, y, z, w, x[10 + chunkStart], s34, 0xBEBFBC70);         // 40
            w = roundH(w, x1, y, z, x[13 + chunkStart], s31, 0x289B7EC6);         // 41
            z = roundH(z, w, x1, y, x[0 + chunkStart], s32, 0xEAA127FA);          // 42
            y = roundH(y, z, w, x1, x[3 + chunkStart], s33, 0xD4EF3085);          // 43
            x1 = roundH(x1, y, z, w, x[6 + chunkStart], s34, 0x4881D05);          // 44
            w = roundH(w, x1, y, z, x[9 + chunkStart], s31, 0xD9D4D039);          // 45
            z = roundH(z, w, x1, y, x[12 + chunkStart], s32, 0xE6DB99E5);         // 46
            y = roundH(y, z, w, x1, x[15 + chunkStart], s33, 0x1FA27CF8);         // 47
            x1 = roundH(x1, y, z, w, x[2 + chunkStart], s34, 0xC4AC5665);         // 48

            // Round 4
            w = roundI(w, x1, y, z, x[0 + chunkStart], s41, 0xF4292244);          // 49
            z = roundI(z, w, x1, y, x[7 + chunkStart], s42, 0x432AFF97);          // 50
            y = roundI(y, z, w, x1, x[14 + chunkStart], s43, 0xAB9423A7);         // 51
            x1 = roundI(x1, y, z, w, x[5 + chunkStart], s44, 0xFC93A039);         // 52
            w = roundI(w, x1, y, z, x[12 + chunkStart], s41, 0x655B59C3);         // 53
            z = roundI(z, w, x1, y, x[3 + chunkStart], s42, 0x8F0CCC92);          // 54
            y = roundI(y, z, w, x1, x[10 + chunkStart], s43, 0xFFEFF47D);         // 55
            x1 = roundI(x1, y, z, w, x[1 + chunkStart], s44, 0x85845DD1);         // 56
            w = roundI(w, x1, y, z, x[8 + chunkStart], s41, 0x6FA87E4F);          // 57
            z = roundI(z, w, x1, y, x[15 + chunkStart], s42, 0xFE2CE6E0);         // 58
            y = roundI(y, z, w, x1, x[6 + chunkStart], s43, 0xA3014314);          // 59
            x1 = roundI(x1, y, z, w, x[13 + chunkStart], s44, 0x4E0811A1);        // 60
            w = roundI(w, x1, y, z, x[4 + chunkStart], s41, 0xF7537E82);          // 61
            z = roundI(z, w, x1, y, x[11 + chunkStart], s42, 0xBD3AF235);         // 62
            y = roundI(y, z, w, x1, x[2 + chunkStart], s43, 0x2AD7D2BB);          // 63
            x1 = roundI(x1, y, z, w, x[9 + chunkStart], s44, 0xEB86D391);         // 64

            w = unsigned_add(w, aa);
            x1 = unsigned_add(x1, bb);
            y = unsigned_add(y, cc);
            z = unsigned_add(z, dd);
        }
        return new StringBuffer()
                .append(toHex(w)).append(toHex(x1))
                .append(toHex(y)).append(toHex(z))
                .toString();
    }

}
