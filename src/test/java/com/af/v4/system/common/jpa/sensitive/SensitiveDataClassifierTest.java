/*
 * Checks that SensitiveDataClassifier sorts a value into one of five kinds. A plain phone number
 * is raw, one with a run of stars is masked, and one wrapped in |- -| is encrypted. A
 * whitespace-only value counts as null, and a single-character name is uncertain.
 */
package com.af.v4.system.common.jpa.sensitive;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.af.v4.system.common.jpa.sensitive.SensitiveDataClassifier.DataClassificationResult;

import org.junit.jupiter.api.Test;

class SensitiveDataClassifierTest {

    @Test
    void classifiesRawMaskedEncryptedBlankAndTooShortValues() {
        SensitiveDataClassifier classifier = new SensitiveDataClassifier();
        assertInstanceOf(DataClassificationResult.RawData.class, classifier.classify("f_phone", "13812345678"));
        assertInstanceOf(DataClassificationResult.AlreadyMasked.class, classifier.classify("f_phone", "138****5678"));
        assertInstanceOf(DataClassificationResult.AlreadyEncrypted.class, classifier.classify("f_phone", "|-c2VjcmV0-|"));
        assertInstanceOf(DataClassificationResult.NullValue.class, classifier.classify("f_phone", "   "));
        assertInstanceOf(DataClassificationResult.Uncertain.class, classifier.classify("f_name", "张"));
    }
}
