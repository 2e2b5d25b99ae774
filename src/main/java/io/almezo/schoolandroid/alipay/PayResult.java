/*
 * Splits the raw result string with one regex, taking the three parts in whatever order they come.
 * Each value ends at the first '}' followed by ';' and another known key, or by the end of the
 * string; in "memo={a};b};result={x}", memo is "a};b".
 */
package io.almezo.schoolandroid.alipay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The string the Alipay SDK's pay call returns, "resultStatus={9000};memo={...};result={...}",
 * split into its three values. resultStatus "9000" is paid, "8000" is still being confirmed. A
 * value may itself hold ';' or '}'; a part that is missing reads as null.
 */
public class PayResult {
    /**
     * DOTALL lets a value span line breaks.
     */
    private static final Pattern PART = Pattern.compile(
            "(resultStatus|result|memo)=\\{(.*?)\\}(?=;(?:resultStatus|result|memo)=\\{|$)", Pattern.DOTALL);

    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(String rawResult) {
        if (rawResult == null) return;
        Matcher m = PART.matcher(rawResult);
        // If a key repeats, the later value overwrites the earlier one.
        while (m.find()) {
            if (m.group(1).equals("resultStatus")) {
                resultStatus = m.group(2);
            } else if (m.group(1).equals("result")) {
                result = m.group(2);
            } else {
                memo = m.group(2);
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }
}
