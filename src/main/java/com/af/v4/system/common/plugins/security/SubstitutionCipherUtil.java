/*
 * Replaces each character on its own and always the same way. Characters of the 62-symbol alphabet
 * map within that alphabet, characters of the common CJK block map within that block, and all
 * others pass through unchanged. Each mapping is an affine step modulo the size of its range, and
 * hasCipherChanged compares a freshly computed cipher with a stored one.
 */
package com.af.v4.system.common.plugins.security;

/**
 * 字符替换密码
 * 逐字符替换：数字字母替换为数字字母，常用汉字替换为常用汉字，其余字符不变。
 * 替换是一一对应的，同一明文总得到同一密文，不同明文得到不同密文。
 */
public final class SubstitutionCipherUtil {
    /** 数字字母表 */
    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    /** 常用汉字区间 */
    private static final char CJK_START = '\u4E00';
    private static final char CJK_END = '\u9FFF';

    private SubstitutionCipherUtil() {
    }

    /**
     * 生成密文
     *
     * @param plain 明文
     * @return 密文
     */
    public static String encrypt(String plain) {
        StringBuilder cipher = new StringBuilder(plain.length());
        for (char c : plain.toCharArray()) {
            // The alphabet lookup comes first; CJK characters never occur in ALPHABET, so the two
            // branches don't overlap.
            int index = ALPHABET.indexOf(c);
            if (index >= 0) {
                cipher.append(ALPHABET.charAt(substitute(index, ALPHABET.length())));
            } else if (c >= CJK_START && c <= CJK_END) {
                // The block holds 20992 characters. The offset from CJK_START is substituted and
                // then added back, so the result stays inside the block.
                cipher.append((char) (CJK_START + substitute(c - CJK_START, CJK_END - CJK_START + 1)));
            } else {
                cipher.append(c);
            }
        }
        return cipher.toString();
    }

    /**
     * 判断明文的密文是否与已有密文不同
     *
     * @param plain 明文
     * @param existingCipher 已有密文
     * @return true表示已变化
     */
    public static boolean hasCipherChanged(String plain, String existingCipher) {
        // Relies on the cipher being deterministic, so an unchanged plain text gives the same
        // cipher. A null existingCipher always counts as changed.
        return !encrypt(plain).equals(existingCipher);
    }

    /**
     * 区间内的一一替换：乘数7与62、20992互质
     */
    private static int substitute(int index, int size) {
        // Index 0 ('0') maps to 13 ('D'), and index 1 ('1') maps to 20 ('K'). The largest
        // intermediate value is 20991 * 7 + 13 = 146950, so the int never overflows.
        return (index * 7 + 13) % size;
    }
}
