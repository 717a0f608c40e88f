/*
 * Builds a list of records in memory, holding labelled source values, attributes, child elements
 * and text, and on asFile writes them once as a UTF-8 XML file with a header, per-record
 * sourceValue entries and a Data section. The add methods work on a current record that is opened
 * either explicitly by addRecord or implicitly by the first add call, and they can be chained.
 * asFile picks a free dated file name in the chosen directory and writes the file. After that,
 * changes to records or to the directory throw IllegalStateException, while asFile keeps returning
 * the same file.
 */
package nl.syrira.pvm.gdpr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nl.dorvolio.syrira.pvm.core.AppInfo;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PVMInputXMLFile implements PVMInputFile {

    private File file;
    /**
     * Records in the order they were started; set to null once the file is written.
     */
    private List<GDPRRecord> records = new LinkedList<>();
    /**
     * Record that the add calls fill; null when the next add call should start a new implicit
     * record.
     */
    private GDPRRecord current;

    /**
     * True when current was opened by an add call rather than by addRecord.
     */
    private boolean implicit = false;

    private String directory = null;
    /**
     * Stays true until addSourceValue is called; asFile refuses to write while it is true.
     */
    private boolean incomplete = true;

    private String headerInputType = "GDPR";
    private String elementUnderData = "GDPRRights";
    private String formatVersion = "1.0";

    private String appName = "unknown";
    private String appVersion = "unknown";

    private boolean includeDomainConversionTrigger = true;

    private String headerText = null;

    private String filenamePrefix = "syrira_gdpr";

    public PVMInputXMLFile addRecord() {
        this.addRecord(null);
        return this;
    }

    /**
     * If the current record was opened implicitly by an earlier add call, this closes it, giving
     * it type when type is not null, and the next add call opens a new record. Otherwise it opens
     * a new explicit record that later add calls fill. So addSourceValue(..).addRecord("a") and
     * addRecord("a").addSourceValue(..) both yield one record of type "a".
     */
    public PVMInputXMLFile addRecord(String type) {
        this.checkBuilderStateActive();
        if ((this.current != null) && this.implicit) {
            if (type != null) {
                this.current.type = type;
            }
            this.current = null;
        } else {
            this.current = new GDPRRecord();
            this.records.add(this.current);
            this.implicit = false;
            if (type != null) {
                this.current.type = type;
            }
        }
        return this;
    }

    public PVMInputXMLFile addElement(String element, String text) {
        this.checkBuilderStateActive();
        this.ensureActiveCurrentRecord();
        this.current.elements.put(element, text);
        return this;
    }

    public PVMInputXMLFile addSourceValue(String label, String value) {
        this.checkBuilderStateActive();
        this.ensureActiveCurrentRecord();
        this.current.sourceValues.put(label, value);
        this.incomplete = false;
        return this;
    }

    public PVMInputXMLFile addAttribute(String name, String value){
        this.checkBuilderStateActive();
        this.ensureActiveCurrentRecord();
        this.current.attributes.put(name, value);
        return this;
    }

    public PVMInputXMLFile disableDomainConversionTrigger() {
        this.includeDomainConversionTrigger = false;
        return this;
    }

    public PVMInputXMLFile includeDomainConversionTrigger() {
        this.includeDomainConversionTrigger = true;
        return this;
    }

    public PVMInputXMLFile includeHeaderText(String text) {
        this.headerText = text;
        return this;
    }

    /**
     * Creates the record through addRecord() and only then marks it implicit, because addRecord
     * clears the flag.
     */
    private void ensureActiveCurrentRecord() {
        if (this.current == null) {
            this.addRecord();
            this.implicit = true;
        }
    }

    public PVMInputXMLFile setDirectory(String directory) {
        this.checkBuilderStateActive();
        this.directory = directory;
        return this;
    }

    public PVMInputXMLFile setHeaderInputType(String headerInputType) {
        this.headerInputType = headerInputType;
        return this;
    }

    public PVMInputXMLFile setElementUnderData(String elementUnderData) {
        this.elementUnderData = elementUnderData;
        return this;
    }

    public PVMInputXMLFile textUnderData(String text) {
        this.checkBuilderStateActive();
        this.ensureActiveCurrentRecord();
        this.current.text = text;
        return this;
    }

    /**
     * Without an explicit directory, uses the Desktop folder under user.home if it exists, else
     * user.home itself, else the current directory.
     */
    protected String getRequestFileDirectory() {
        if (this.directory == null) {
            File home = new File(System.getProperty("user.home"));
            if (home.exists() && home.isDirectory()) {
                File desktop = new File(home, "Desktop");
                if (desktop.exists() && desktop.isDirectory()) {
                    return desktop.getPath();
                } else {
                    return System.getProperty("user.home");
                }
            } else {
                return ".";
            }
        } else {
            return this.directory;
        }
    }

    public PVMInputXMLFile addSourceValue(String label, String value, String attribute, String attributeValue) {
        this.addSourceValue(label, value);
        // Relies on the addSourceValue call above to make sure current is not null.
        this.current.sourceValueAttributes.put(label, Pair.of(attribute, attributeValue));
        return this;
    }

    /**
     * Once asFile has set file, every method that calls this throws IllegalStateException.
     */
    private void checkBuilderStateActive() {
        if (this.file != null) {
            throw new IllegalStateException("File " + this.file + " already written, cannot change contents");
        }
    }

    private static class GDPRRecord {

        String type = null;
        Map<String, String> sourceValues = new HashMap<>();
        Map<String, Pair<String, String>> sourceValueAttributes = new HashMap<>();
        Map<String, String> attributes = new HashMap<>();
        Map<String, String> elements = new HashMap<>();
        String text = null;

        /**
         * Yields an attribute fragment such as ' key="v&amp;w"' with the value XML-escaped, or an
         * empty string when the label has no attribute.
         */
        private String optionalSourceValueAttributeString(String label) {
            if (this.sourceValueAttributes.containsKey(label)) {
                Pair<String, String> a = this.sourceValueAttributes.get(label);
                return " " + a.getLeft() + "=\"" + StringEscapeUtils.escapeXml10(a.getRight()) + "\"";
            }
            return "";
        }
    }

    /**
     * For example directory "out", prefix "p", date "D" and count 3 give out/p_D_3.xml; a null
     * count gives out/p_D.xml.
     */
    protected File suggestFile(String directory, String prefix, String date, Integer count){
        return new File(directory, prefix + "_" + date + (count == null ? "" : "_" + count.toString()) + ".xml");
    }

    @Override
    public File asFile() {
        // Later calls return the same file without writing it again.
        if (this.file != null) {
            return this.file;
        }
        if (this.incomplete) {
            throw new IllegalStateException("Incomplete: must have at least one pseudonym input");
        }
        // BASIC_ISO_DATE gives yyyyMMdd, which is used both in the file name and in the timestamp
        // attribute.
        String now = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);

        this.file = this.suggestFile(getRequestFileDirectory(), this.filenamePrefix, now, null);
        // Tries the name without a counter first, then _2 up to _199, stopping at the first name
        // that does not exist yet.
        int count = 2;
        while ((this.file.exists()) & (count < 200)) {
            this.file = this.suggestFile(getRequestFileDirectory(), this.filenamePrefix, now, count);
            count++;
        }
        if (this.file.exists()) {
            throw new RuntimeException("Too many files, cannot find a unique name after trying 200 names like "
                    + this.file.getPath());
        }

        try (Writer writer = new OutputStreamWriter(new FileOutputStream(this.file), StandardCharsets.UTF_8)) {
            // @formatter:off
            writer.write("<?xml version='1.0' encoding='UTF-8'?>\n" + "<SyriRa>\n"
                    + "\t<PVM>\n"
                    + "\t\t<Header version=\"" + this.formatVersion + "\"");
            if (this.headerInputType != null) {
                writer.write(" inputType=\"" + StringEscapeUtils.escapeXml10(this.headerInputType) + "\"");
            }

            /** This triggers a second order domain conversion step. */
            final boolean needSecondOrder = includeDomainConversionTrigger;
            writer.write(" timestamp=\"" + now + "\">\n"
                    + "\t\t\t<appInfo version=\"" + StringEscapeUtils.escapeXml10(this.appVersion) + "\" name=\""
                    + StringEscapeUtils.escapeXml10(this.appName) + "\"/>\n"
                    + (this.headerText == null ? "" : ("<![CDATA[" + cdata(this.headerText) + "]]>\n")) + "\t\t</Header>\n");
            // Map contents come out in HashMap iteration order, not in the order they were added.
            for (GDPRRecord record : this.records) {
                writer.write("\t\t<Record" + (record.type == null ? "" : " type=\"" + StringEscapeUtils.escapeXml10(record.type) + "\"")
                        + ">\n");
                for (Map.Entry<String, String> s : record.sourceValues.entrySet()) {
                    String v = StringEscapeUtils.escapeXml10(s.getValue());
                    writer.write("\t\t\t<sourceValue" + record.optionalSourceValueAttributeString(s.getKey()) + " label=\""
                            + s.getKey() + "\">" + v + "</sourceValue>\n");
                }
                // When the trigger is enabled, every record gets one extra sourceValue labelled
                // triggerDC after its own values.
                if (needSecondOrder) {
                    writer.write("\t\t\t<sourceValue label=\"triggerDC\">DS2B                            </sourceValue>\n");
                }

                writer.write("\t\t\t<Data>\n");
                // A null elementUnderData leaves out the wrapper element, and with it the record's
                // attributes.
                if (this.elementUnderData != null) {
                    writer.write("\t\t\t\t<" + this.elementUnderData);

                    for (Map.Entry<String, String> a : record.attributes.entrySet()) {
                        String v = StringEscapeUtils.escapeXml10(a.getValue());
                        writer.write(" " + a.getKey() + "=\"" + v + "\"");
                    }
                    writer.write(">");
                }
                // Child elements and text are wrapped in CDATA after cdata() splits any "]]>", so
                // it cannot end the section early.
                if (!record.elements.isEmpty()) {
                    for (Map.Entry<String, String> e : record.elements.entrySet()) {
                        writer.write("\n\t\t\t\t\t<" + e.getKey() + "><![CDATA[" + cdata(e.getValue()) + "]]></" + e.getKey() + ">");
                    }
                    writer.write("\n");
                }
                if (record.text != null) {
                    // Newlines and tabs around the text are added only when child elements precede
                    // it, which keeps a text-only record on one line.
                    if (!record.elements.isEmpty()) {
                        writer.write("\t\t\t\t\t");
                    }
                    writer.write("<![CDATA[" + cdata(record.text) + "]]>");
                    if (!record.elements.isEmpty()) {
                        writer.write("\n\t\t\t\t");
                    }
                }
                if (this.elementUnderData != null) {
                    writer.write("</" + this.elementUnderData + ">\n");
                }
                writer.write("\t\t\t</Data>\n" + "\t\t</Record>\n");
            }
            writer.write("\t</PVM>\n" + "</SyriRa>\n");
            // @formatter:on
            writer.close();
            // Dropping records, current and directory while file stays set makes any further
            // change fail.
            this.records = null; // implicit asserts everything must go through _this_ method
            this.current = null;
            this.directory = null;
            return this.file;
        } catch (IOException e) {
            // Clearing file lets a later asFile call try again; any partly written file then
            // counts as a taken name in the name search.
            this.file = null;
            throw new RuntimeException("Woopsie, could not write file...sorry!", e);
        }
    }

    /** Splits the CDATA terminator so that the text stays inside its CDATA section. */
    private static String cdata(String text) {
        // For example "a]]>b" becomes "a]]]]><![CDATA[>b", which inside the wrapper reads as "a]]"
        // followed by a new section holding ">b".
        return StringUtils.replace(text, "]]>", "]]]]><![CDATA[>");
    }

    public PVMInputXMLFile setAppInfo(AppInfo appInfo) {
        this.appName = appInfo.getAppName();
        this.appVersion = appInfo.getAppVersion();
        return this;
    }
    
    public PVMInputXMLFile setFilenamePrefix(String prefix) {
        this.filenamePrefix = prefix;
        return this;
    }

}
