/*
 * Pulls encrypted tokens out of a text so they can be decrypted in batches and put back. The
 * constructor keeps finding a token that starts with "3::", swaps every copy of it for a numbered
 * anchor such as {{_tres:0}}, and maps tres:N to the token in insertion order. decrypt drains that
 * map through factory record contexts and puts plain text, or the original token on an error
 * marker, back in place of each anchor.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.dorvolio.syrira.pvm.services.tres.TresRecordContextFactory;
import nl.dorvolio.syrira.pvm.xml.PseudonimizationRecordContext;

import org.apache.commons.lang3.StringUtils;

class TresText {
    private String data;
    private int count = 0;
    private int startPos = 0;
    private Map<String, String> tresValues = new LinkedHashMap<String, String>();
    private Throwable thrown = null;
    private String firstError = null;

    TresText(String data) {
        this.data = data;
        while (findAndReplaceTresValue()) {
        }
    }

    boolean findAndReplaceTresValue() {
        int start = StringUtils.indexOf(data, "3::", startPos);
        if (start < 0) {
            return false;
        }
        // A token without a complete tail ends the scan, so later tokens stay in the text
        // unchanged.
        int last = endOfTresValue(data, start);
        if (last < 0) {
            return false;
        }
        String tres = data.substring(start, last);
        data = StringUtils.replace(data, tres, anchor(count));
        tresValues.put("tres:" + count, tres);
        count++;
        // The token at start is now an anchor, which holds no "3::", so searching on from inside
        // it is enough.
        startPos = start + 5;
        return true;
    }

    /**
     * Returns the index just past the token, or -1: after the "3::" prefix it needs three more
     * "::" separators and then 44 characters after the last one. Example: "3::a::b::c::" plus 44
     * characters at start 0 finds separators at 4, 7 and 10, giving 10 + 2 + 44 = 56.
     */
    int endOfTresValue(String data, int start) {
        // format: 3::<part>::<part>::<44 characters>
        int last = StringUtils.indexOf(data, "::", start + 3);
        if (last < 0) {
            return last;
        }
        last = StringUtils.indexOf(data, "::", last + 2);
        if (last < 0) {
            return last;
        }
        last = StringUtils.indexOf(data, "::", last + 2);
        if (last < 0) {
            return last;
        }
        last += 2;
        last += 44;
        if (last > data.length()) {
            return -1;
        }
        return last;
    }

    boolean decrypt(TresRecordContextFactory factory, int batchSize) {
        boolean success = true;
        while (!tresValues.isEmpty()) {
            // decrypt is evaluated before the &&, so every batch is processed even after an
            // earlier one failed.
            success = decrypt(factory, snipBatch(batchSize)) && success;
        }
        return success;
    }

    boolean decrypt(TresRecordContextFactory factory, Map<String, String> batch) {
        PseudonimizationRecordContext ctx = factory.createRecordContext();
        for (Map.Entry<String, String> e : batch.entrySet()) {
            ctx.setValue(e.getKey(), e.getValue());
        }
        try {
            for (String key : batch.keySet()) {
                String plain = ctx.getValue(key);
                if (plain.startsWith("[TRES-ERROR:")) {
                    if (firstError == null) {
                        firstError = plain;
                    }
                    // On an error marker the anchor gets the original token back, and only the
                    // first marker is kept.
                    data = StringUtils.replace(data, anchor(key), batch.get(key));
                } else {
                    data = StringUtils.replace(data, anchor(key), plain);
                }
            }
        } catch (Exception e) {
            thrown = e;
            return false;
        }
        if (firstError == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes entries from the front until their summed token lengths reach max, so a positive max
     * yields at least one entry; with max 100 and 56-character tokens it takes two (56, then 112).
     */
    Map<String, String> snipBatch(int max) {
        Map<String, String> batch = new LinkedHashMap<String, String>();
        for (int size = 0; !tresValues.isEmpty() && size < max;) {
            Map.Entry<String, String> entry = tresValues.entrySet().iterator().next();
            batch.put(entry.getKey(), entry.getValue());
            size += tresValues.remove(entry.getKey()).length();
        }
        return batch;
    }

    private String anchor(int index) {
        return anchor("tres:" + index);
    }

    private String anchor(String key) {
        return "{{_" + key + "}}";
    }

    public Throwable getThrown() {
        return thrown;
    }

    public String getFirstError() {
        return firstError;
    }

    public String toString() {
        return data;
    }

    public int getCount() {
        return count;
    }
}
